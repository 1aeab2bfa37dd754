/**
 * One goods.dat record; the row is the item id. Fields: 0 type, 1 price, 2 iconIndex, 3 hpBonus,
 * 4 mpBonus, 5 hpPercent, 6 mpPercent, 7 attackBonus, 8 defenseBonus, 9 agilityBonus, 10 tier,
 * 11 upgradedAttack, 12 upgradedDefense, 13 spriteAnimation. Text column 0 is the name.
 */
public final class InventoryItem {
    static DataTable table;
    int id;
    /**
     * A new entry is one unit; the inventory adds to it and removes entries that reach 0.
     */
    int count = 1;
    String name;
    /**
     * 0 and 1 are consumables, 2 to 5 equipment.
     */
    int type;
    int price;
    /**
     * Icon in the 5-frame prop.png strip, 0 to 4.
     */
    int iconIndex;
    int hpBonus;
    int mpBonus;
    int hpPercent;
    int mpPercent;
    int attackBonus;
    int defenseBonus;
    int agilityBonus;
    /**
     * Above 1, the item pages show upgradedAttack and upgradedDefense instead of the bonuses.
     */
    int tier;
    int upgradedAttack;
    int upgradedDefense;
    /**
     * Animation of /arm.act that draws the item.
     */
    int spriteAnimation;

    /**
     * The static table must be loaded first.
     */
    public InventoryItem(int id) {
        this.id = id;
        this.name = table.getString(0, this.id);
        this.type = table.readValue(this.id, 0);
        this.price = table.readValue(this.id, 1);
        this.iconIndex = table.readValue(this.id, 2);
        this.hpBonus = table.readValue(this.id, 3);
        this.mpBonus = table.readValue(this.id, 4);
        this.hpPercent = table.readValue(this.id, 5);
        this.mpPercent = table.readValue(this.id, 6);
        this.attackBonus = table.readValue(this.id, 7);
        this.defenseBonus = table.readValue(this.id, 8);
        this.agilityBonus = table.readValue(this.id, 9);
        this.tier = table.readValue(this.id, 10);
        this.upgradedAttack = table.readValue(this.id, 11);
        this.upgradedDefense = table.readValue(this.id, 12);
        this.spriteAnimation = table.readValue(this.id, 13);
    }
}
