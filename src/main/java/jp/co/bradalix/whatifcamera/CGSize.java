/*
 * Size pair whose ratio is fixed at construction; later edits of width or height don't update it.
 */
package jp.co.bradalix.whatifcamera;

/**
 * A width and height pair; aspectRatio is width / height.
 */
public class CGSize {
	public float width;
	public float height;
	public float aspectRatio;

	public CGSize(float w, float h) {
		width       = w;
		height      = h;
		aspectRatio = w / h;
	}
}
