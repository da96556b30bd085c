/*
 * Holds two FixedVectors made at construction; setVector converts whole-number coordinates to
 * fixed point for the vector it selects and ignores any selector other than 0 or 1.
 */
package unnamed;

public final class VectorPair {

	public FixedVector first;
    public FixedVector second;

	public VectorPair(){
        createVectors();
	}

	private void createVectors() {
        first = new FixedVector();
        second = new FixedVector();
	}

	// Sets the first (0) or second (1) vector from integer coordinates
	public final void setVector(int x, int y, byte which) {
		switch (which) {
			case 0: {
				first.setX(x, (byte) 1);
				first.setY(y, (byte) 1);
                break;
			}
			case 1: {
				second.setX(x, (byte) 1);
				second.setY(y, (byte) 1);
				break;
			}
		}
	}
}
