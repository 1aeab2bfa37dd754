/**
 * Holds skill.dat. Row n is skill n (row 0 is unused). Field 2 is the points per level, field 3
 * the cool-down and field 5 the cost; text column 0 is the name and column 1 the description.
 */
public final class LevelConfig {
    static DataTable table;
}
