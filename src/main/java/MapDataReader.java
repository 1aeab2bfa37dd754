/**
 * Parses, as soon as it is built, three sections of big-endian signed 16-bit values, each led by
 * its count. Regions come as x, y, width and height. Each frame is a part count, a hitbox, an
 * attack box and that many four-value parts. Each group is a length followed by that many frame
 * numbers. readShort reads at the one shared position and advances it two bytes, so the reads must
 * follow the data's order exactly. A count of 0 gives an empty array, while a count with its high
 * bit set is negative, so creating its array throws.
 */
public final class MapDataReader {
    byte[] data;
    private int position;
    Region[] regions;
    AnimationFrame[] frames;
    IndexGroup[] groups;

    private short readShort() {
        int value = (this.data[this.position] & 0xFF) << 8 | this.data[this.position + 1] & 0xFF;
        this.position += 2;
        return (short) value;
    }

    private void parse() {
        short n = this.readShort();
        this.regions = new Region[n];

        for (int i = 0; i < n; i++) {
            this.regions[i] = new Region();
            this.regions[i].x = this.readShort();
            this.regions[i].y = this.readShort();
            this.regions[i].width = this.readShort();
            this.regions[i].height = this.readShort();
        }

        n = this.readShort();
        this.frames = new AnimationFrame[n];

        for (int i = 0; i < n; i++) {
            short partCount = this.readShort();

            this.frames[i] = new AnimationFrame();

            this.frames[i].hitbox.x = this.readShort();
            this.frames[i].hitbox.y = this.readShort();
            this.frames[i].hitbox.width = this.readShort();
            this.frames[i].hitbox.height = this.readShort();

            this.frames[i].attackBox.x = this.readShort();
            this.frames[i].attackBox.y = this.readShort();
            this.frames[i].attackBox.width = this.readShort();
            this.frames[i].attackBox.height = this.readShort();

            this.frames[i].parts = new int[partCount][];

            for (int j = 0; j < partCount; j++) {
                this.frames[i].parts[j] = new int[4];
                this.frames[i].parts[j][0] = this.readShort();
                this.frames[i].parts[j][1] = this.readShort();
                this.frames[i].parts[j][2] = this.readShort();
                this.frames[i].parts[j][3] = this.readShort();
            }
        }

        n = this.readShort();
        this.groups = new IndexGroup[n];

        for (int i = 0; i < n; i++) {
            this.groups[i] = new IndexGroup();
            this.groups[i].indices = new int[this.readShort()];
            for (int j = 0; j < this.groups[i].indices.length; j++) {
                this.groups[i].indices[j] = this.readShort();
            }
        }
    }

	public MapDataReader(byte[] data) {
		this.data = data;
		this.parse();
	}
}
