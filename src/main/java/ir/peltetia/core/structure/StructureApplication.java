/*
 * Holds one catalog application as string fields with fallback defaults. It can be parceled
 * between components and is parsed from a JSON array by buildApplications. The parser fills only
 * some fields: it swaps the server placeholder for each default and turns the byte size into
 * display text. writeToParcel and readFromParcel must list the fields in the same order.
 */
package ir.peltetia.core.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavel.module.downloadtask.ImageDownloader;

import ir.peltetia.share.G;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StructureApplication implements Parcelable {

    /**
     * Numeric values such as version code, price, rate and size are also kept as strings.
     * setIfNotEmpty keeps these initial values when the server sends the placeholder.
     */
    public String mNid = "";
    public String mVersion = "0.0";
    public String mVersionCode = "0";
    public String mPackageName = "";
    /**
     * The escaped Unicode literals here are the fallback strings used when no value arrives.
     */
    public String mAuthor = "\u0646\u0627\u0645\u0634\u062e\u0635";
    public String mPrice = "0";
    public String mShortDescription = "\u0628\u062f\u0648\u0646 \u0634\u0631\u062d";
    public String mIconImage = "";
    public String mTitle = "\u0628\u062f\u0648\u0646 \u0639\u0646\u0648\u0627\u0646";
    public String mEnglishTitle = "\u0628\u062f\u0648\u0646 \u0639\u0646\u0648\u0627\u0646";
    public String mRate = "0.0";
    public String mFileSize = "0.0";
    public String mFile = "";
    public String mUrl = "";
    public String mCoverImage = "";
    public String mBody = "\u0628\u062f\u0648\u0646 \u0634\u0631\u062d";
	/**
	 * Parceled as a count followed by the entries; buildApplications never fills either list.
	 */
	public ArrayList<String> mThumbnailList = new ArrayList<String>();
	public ArrayList<String> mScreenshotList = new ArrayList<String>();
    /**
     * Neither parceled nor set by the parser, so a rebuilt or parsed instance has it false.
     */
    public boolean mBought = false;

    public StructureApplication()
    {

    }
    
    /**
     * Used by CREATOR to rebuild an instance from a Parcel.
     */
    public StructureApplication(Parcel in) {
        readFromParcel(in);
    }
    
	@Override
	public int describeContents() {
		// Zero because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNid);
		dest.writeString(mVersion);
		dest.writeString(mVersionCode);
		dest.writeString(mPackageName);
		dest.writeString(mAuthor);
		dest.writeString(mPrice);
		dest.writeString(mShortDescription);
		dest.writeString(mIconImage);
		dest.writeString(mTitle);
		dest.writeString(mEnglishTitle);
		dest.writeString(mRate);
		dest.writeString(mFileSize);
		dest.writeString(mFile);
		dest.writeString(mUrl);
		dest.writeString(mCoverImage);
		dest.writeString(mBody);
		// The list length goes first so the reader knows how many strings follow. For example,
		// thumbnails [a, b] are written as 2, a, b.
		dest.writeInt(mThumbnailList.size());
		for(String thumbnail : mThumbnailList)
		{
			dest.writeString(thumbnail);
		}
		
		dest.writeInt(mScreenshotList.size());
		for(String screenshot : mScreenshotList)
		{
			dest.writeString(screenshot);
		}
	}

	/**
	 * Reads values back in exactly the order writeToParcel wrote them. The lists are appended to,
	 * not cleared, so on a fresh instance they end up holding just the written entries. For
	 * example, 2, a, b, 0 gives thumbnails [a, b] and no screenshots.
	 */
	public void readFromParcel(Parcel source) {
		mNid = source.readString();
		mVersion = source.readString();
		mVersionCode = source.readString();
		mPackageName = source.readString();
		mAuthor = source.readString();
		mPrice = source.readString();
		mShortDescription = source.readString();
		mIconImage = source.readString();
		mTitle = source.readString();
		mEnglishTitle = source.readString();
		mRate = source.readString();
		mFileSize = source.readString();
		mFile = source.readString();
		mUrl = source.readString();
		mCoverImage = source.readString();
		mBody = source.readString();
		int size = source.readInt();
		for(int i = 0; i < size; ++i)
		{
			mThumbnailList.add(source.readString());
		}
		
		size = source.readInt();
		for(int i = 0; i < size; ++i)
		{
			mScreenshotList.add(source.readString());
		}
	}
	
    /**
     * Android's Parcelable mechanism looks up this static field to recreate instances and arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StructureApplication createFromParcel(Parcel in) {
            return new StructureApplication(in);
        }

        public StructureApplication[] newArray(int size) {
            return new StructureApplication[size];
        }
    };


    // return the default value if the new value is the "_N_" placeholder
    private static String setIfNotEmpty(String predefine, String value) {
        // The match ignores case, and value must be non-null.
        if (value.equalsIgnoreCase(G.NULL_FIELD_STRING)) {
            return predefine;
        }

        return value;
    }

    // parser
    public static ArrayList<StructureApplication> buildApplications(
            String jsonData) {
        ArrayList<StructureApplication> apps = new ArrayList<StructureApplication>();
        try {
            // Malformed JSON throws JSONException here, which makes the method return null.
            JSONArray jarray = new JSONArray(jsonData);
            for (int i = 0; i < jarray.length(); i++) {
                // Each array element is cast to JSONObject, so every element must be an object.
                JSONObject item = (JSONObject) jarray.get(i);

                StructureApplication app = new StructureApplication();

                // getString throws JSONException for a missing key, which aborts the whole parse.
                // Entries already built are dropped and null is returned.
                String nid = item.getString("nid");

                // Entries whose nid is the placeholder are left out of the result entirely.
                if (nid.equalsIgnoreCase(G.NULL_FIELD_STRING)) {
                    continue;
                }

                app.mNid = setIfNotEmpty(app.mNid,
                        nid);

                app.mVersion = setIfNotEmpty(app.mVersion,
                        item.getString("version"));

                // The author is always cleared to empty text, so the default in the field is never
                // kept after parsing.
                app.mAuthor = "";

                app.mPrice = setIfNotEmpty(app.mPrice,
                        item.getString("price"));

                String size = setIfNotEmpty(app.mFileSize,
                        item.getString("file_size"));
                // A _N_, empty or non-numeric size falls back to 0.0, which is shown as 0KB.
                double typedSize = 0;
                try { typedSize = Float.parseFloat(size); } catch (NumberFormatException e) { }

                String filesize;

                // The cut-off is 1 MiB. Exactly 1048576 bytes is not greater than it, so it shows
                // as 1,024KB, while 2621440 shows as 2.50MB. 5000 bytes rounds to 5KB. The
                // grouping separator follows the default locale.
                if (typedSize > 1048576) {
                    filesize = String.format("%,.2f", (typedSize / 1048576))
                            + "MB";
                } else {
                    filesize = String.format("%,.0f", (typedSize / 1024))
                            + "KB";
                }
                
                // The formatted text always ends in MB or KB, so it never equals the placeholder
                // and always replaces the default.
                app.mFileSize = setIfNotEmpty(app.mFileSize, filesize);

                app.mShortDescription = setIfNotEmpty(app.mShortDescription,
                        item.getString("short_description"));

                // download icon

                app.mIconImage = setIfNotEmpty(app.mIconImage,
                        item.getString("icon_image"));

                // Each parsed app requests its icon during parsing, even when the icon is left at
                // its empty default.
                ImageDownloader.loadImage(app.mIconImage, null, null);

                app.mEnglishTitle = setIfNotEmpty(app.mEnglishTitle,
                        item.getString("english_title"));

                app.mRate = setIfNotEmpty(app.mRate,
                        item.getString("rate"));


                
                // Title, body, URL, file, cover, package name and version code are not set here
                // and keep their defaults.
                apps.add(app);



            }

            // An empty JSON array gives an empty list, whereas a parse failure gives null, so
            // callers must check for null.
            return apps;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
