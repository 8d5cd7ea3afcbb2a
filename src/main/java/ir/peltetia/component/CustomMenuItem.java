/*
 * Holds one menu entry. CustomMenu shows its caption and icon and hands the whole item back on a
 * tap, where the id tells entries apart.
 */
package ir.peltetia.component;

/**
 * One entry of a CustomMenu: its id, caption and icon.
 */
public class CustomMenuItem {
	private int mId = 0;
	private String mCaption = "";
	private int mImageResourceId = 0;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setImageResourceId(int imageResourceId) {
		mImageResourceId = imageResourceId;
	}
}
