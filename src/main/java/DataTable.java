/**
 * Layout: a 2-byte column count, a 2-byte row count, a 1-byte field count, one size byte per
 * field, then rowCount records of recordSize bytes, 2 more bytes, and then UTF-8 text split on ';'.
 */
public final class DataTable {
    /**
     * Raw resource bytes, kept so that readValue can read the fixed-size records in place.
     */
    private byte[] data;
    private int columnCount;
    private int rowCount;
    /**
     * One byte width per numeric field. readValue handles widths 1, 2 and 4.
     */
    private byte[] fieldSizes;
    private int recordSize;
    private int fieldCount;
    private int textColumnCount;
    private int dataStart;
    /**
     * Indexed as [text column][record]. It stays null when no bytes follow the records.
     */
    public String[][] table;

    public DataTable( String resourceName )
	{
		this.data = GameScreen.readResourceBytes("/data" + resourceName);
		// Counts are big-endian, and the high byte is sign-extended, so each count is a signed
		// 16-bit value.
		this.columnCount = (this.data[0] << 8) | (this.data[1]&0xFF);
		this.rowCount = (this.data[2] << 8) | (this.data[3]&0xFF);
		// fieldCount is a signed byte, so header values above 127 come out negative.
		this.fieldCount = this.data[4];
		this.fieldSizes = new byte[ this.fieldCount ];
		this.dataStart = 5 + this.fieldCount;
		for ( int i = 0; i < this.fieldSizes.length; ++i )
		{
			this.fieldSizes[ i ] = this.data[ i + 5 ];
			// Sizes {1,2,4} give a recordSize of 7.
			this.recordSize += this.fieldSizes[ i ];
		}
		this.textColumnCount = this.columnCount - this.fieldCount;
		// Text starts after the header, the records and the 2 extra bytes. With 3 fields of sizes
		// {1,2,4} and 10 rows this is 5 + 3 + 70 + 2 = 80.
		int textStart = 5 + this.fieldCount + this.rowCount * this.recordSize + 2;
		if ( this.data.length - textStart > 0 )
		{
			try {
				String text = new String( this.data, textStart, this.data.length - textStart, "UTF-8");
				// Only 1 to 4 text columns are split, and any other count leaves every entry null.
				// Decoding or splitting errors are printed, and the constructor still returns.
				this.table = new String[this.textColumnCount][this.rowCount];
				switch ( this.textColumnCount )
				{
					case 4:
						GameScreen.splitFields(text, this.table[0], this.table[1], this.table[2], this.table[3], ';');
						break;
					case 3:
						GameScreen.splitFields(text, this.table[0], this.table[1], this.table[2], null, ';');
						break;
					case 2:
						GameScreen.splitFields(text, this.table[0], this.table[1], null, null, ';');
						break;
					case 1:
						GameScreen.splitFields(text, this.table[0], null, null, null, ';');
						break;
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	public final int indexOf( String find )
	{
		if ( this.table == null ) { return -1; }
		for ( int i = 0; i < this.table.length; ++i )
		{
			for ( int record = 0; record < this.table[i].length; ++record )
			{
				// Returns the record index of the first match found in any text column. Entries the
				// text left unfilled stay null and match nothing.
				if ( this.table[i][record] != null && this.table[i][record].equals( find ) ) { return record; }
			}
		}
		return -1;
	}

	/**
	 * Returns null instead of throwing for any out-of-range column or record, or when there is no
	 * text.
	 */
	public final String getString(int column, int record) {
		if ( this.table == null ) { return null; }
		if ( column < 0 || record < 0 || column >= this.table.length || record >= this.table[column].length )
		{
			return null;
		}
		return this.table[column][record];
	}

    /**
     * The field's offset is the sum of the sizes before it. With sizes {1,2,4} and dataStart 8,
     * field 2 of record 3 starts at 3*7 + 3 + 8 = 32.
     */
    public final int readValue(int record, int field) {
        int fieldOffset = 0;
        for (int i = 0; i < this.fieldSizes.length; i++) {
            if (i == field) {
                break;
            }
            fieldOffset += this.fieldSizes[i];
        }
        int byteIndex = (record * this.recordSize) + fieldOffset + this.dataStart;
        int value = 0;
        // Values are big-endian. The 2-byte and 1-byte values are signed, and a size other than 1,
        // 2 or 4 returns 0.
        switch (this.fieldSizes[field]) {
            case 4:
                value =
					   (this.data[byteIndex]   & 0xFF) << 24
					 | (this.data[byteIndex+1] & 0xFF) << 16
					 | (this.data[byteIndex+2] & 0xFF) << 8
					 | (this.data[byteIndex+3] & 0xFF);
                break;
            case 2:
                value = (this.data[byteIndex] << 8) | (this.data[byteIndex + 1]&0xFF);
                break;
            case 1:
                value = this.data[byteIndex];
                break;
        }
        return value;
    }
}
