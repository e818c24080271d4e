package unnamed;

public final class HeightFieldWalker {

    public static final int fixedShift = 10 - GridConfig.CELL_SHIFT + 1; // fixed point shift for interpolation

    // Height samples at current cell corner points
    public int sample00,sample01,sample02,sample10,sample11,sample12,sample20,sample21;
    // Gradients along x, each named after the sample it starts from, and the per-row steps
    public int grad00,grad01,deltaV0,deltaV1,deltaV2,grad20;
    public int grad10,grad11;
    public int cellX,cellY;
    public int fracX,fracY;
    public int colStart,colEnd;

    // Value for each output pixel
    public int valueA, valueB, valueC;

    public byte[] data;
    public int stride, height;
    public int offset;

    public final void setSource(byte[] source, int stride, int height) {
        this.data = source;
        this.stride = stride;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        cellX = x >> GridConfig.CELL_SHIFT;
        // Takes only the low four bits of x, halved, so fracX runs 0 to 7; for example x=13 gives
        // 6.
        fracX = (x & 0xf) >> 1;

        // Clamps so offset+2 stays inside the row; the position is then pinned at fracX 7 in the
        // last usable cell.
        if (cellX > stride-3) {
            cellX = stride - 3;
            fracX = 7;
        }

        cellY = y >> GridConfig.CELL_SHIFT;
        fracY = (y & 0xf) >> 1;

        offset = cellX + cellY * stride;

        sample00 = data[offset];
        sample01 = data[offset+1];
        sample10 = data[offset+stride];
        sample11 = data[offset+stride+1];

        grad00 = (sample01 - sample00) << fixedShift;
        grad10 = (sample11 - sample10) << fixedShift;

        // Samples are raised by 10 bits so they share a scale with fracX times the shifted
        // gradient.
        colStart = (sample00<<(8+2)) + fracX * grad00;
        colEnd   = (sample10<<(8+2)) + fracX * grad10;

        // Per-row step of the interpolated value down the cell; advance adds it once for each row.
        deltaV0 = (colEnd - colStart) >> GridConfig.ROW_STEP_SHIFT;

        valueA = colStart + fracY * deltaV0;
    }

    /**
     * Reads the samples at offset and must run after setPosition, whose fracX, fracY and grad10 it
     * uses.
     */
    public final void loadSecondHalf() {
        sample02 = data[offset+2];
        sample12 = data[offset+stride+2];
        sample20 = data[offset+stride+stride];
        sample21 = data[offset+stride+stride+1];

        grad20 = (sample21 - sample20) << fixedShift;
        grad01 = (sample02 - sample01) << fixedShift;
        grad11 = (sample12 - sample11) << fixedShift;

        colStart = (sample01<<(8+2)) + fracX * grad01;
        colEnd   = (sample11<<(8+2)) + fracX * grad11;

        deltaV1 = (colEnd - colStart) >> GridConfig.ROW_STEP_SHIFT;

        valueB = colStart + fracY * deltaV1;

        // valueC interpolates between the second and third sample rows, one cell below valueA.
        colStart = (sample10<<(8+2)) + fracX * grad10;
        colEnd   = (sample20<<(8+2)) + fracX * grad20;

        deltaV2 = (colEnd - colStart) >> GridConfig.ROW_STEP_SHIFT;

        valueC = colStart + fracY * deltaV2;
    }

    /** Advances a row */

    public final boolean advance() {
        valueA += deltaV0;
        valueB += deltaV1;
        valueC += deltaV2;

        ++fracY;

        // On crossing into the next cell row, fracY wraps and the cell's samples, gradients and
        // per-row steps are rebuilt, which keeps fracY below ROWS_PER_CELL.
        if (fracY >= GridConfig.ROWS_PER_CELL) {
            fracY -= GridConfig.ROWS_PER_CELL;
            cellY++;

            // Stops while two sample rows remain, because the rebuild reads offset+2*stride in
            // loadSecondHalf.
            if (cellY >= height - 2) {
                return false;
            }

            offset += stride;

            sample00 = data[offset];
            sample01 = data[offset+1];
            sample10 = data[offset+stride];
            sample11 = data[offset+stride+1];

            grad00 = (sample01 - sample00) << fixedShift;
            grad10 = (sample11 - sample10) << fixedShift;

            colStart = (sample00 << (8+2)) + fracX * grad00;
            colEnd   = (sample10 << (8+2)) + fracX * grad10;

            deltaV0 = (colEnd - colStart) >> GridConfig.ROW_STEP_SHIFT;

            valueA = colStart + fracY * deltaV0;

            loadSecondHalf();
        }

        return true;
    }
}
