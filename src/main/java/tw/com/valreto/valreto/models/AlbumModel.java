/*
 * Holds the app-wide album state in static fields: one list of albums per source, plus the
 * currently selected album, its index and its source type. Callers fill the lists directly and
 * empty them with the reset methods. setAlbum then picks an entry by source name and index, and
 * other code reads the current selection from the shared fields.
 */
package tw.com.valreto.valreto.models;

import java.util.ArrayList;

public class AlbumModel {
	public static ArrayList<Album> albumArray = new ArrayList<Album>();
	public static ArrayList<Album> picasaArray = new ArrayList<Album>();
	public static ArrayList<Album> fbArray = new ArrayList<Album>();
	public static ArrayList<Album> igArray = new ArrayList<Album>();
	public static ArrayList<Album> publicArray = new ArrayList<Album>();

	public static Album curAlbum = new Album();
	public static int curAlbumIndex = 0;
	/**
	 * Holds one of the source names that setAlbum matches, or "Selected".
	 */
	public static String curAlbumType = "Camera";
	public static String focusAlbumType = "Camera";

	public static void resetAlbum() {
		albumArray.clear();
	}

	public static void resetAlbumPicasa() {
		picasaArray.clear();
	}

	public static void resetAlbumFB() {
		fbArray.clear();
	}

	public static void resetAlbumIG() {
		igArray.clear();
	}

	public static void resetAlbumPublic() {
		publicArray.clear();
	}

	/**
	 * Maps "Camera", "Google", "Facebook", "Instagram" or "Public" to its list; idx -1 stores
	 * "Selected" and a null curAlbum. On an unknown type or too large an index it returns false,
	 * yet still stores the type and index while curAlbum keeps its previous album; e.g.
	 * setAlbum("Google", 5) with three Google albums leaves curAlbum unchanged.
	 */
	public static boolean setAlbum(String albumType, int idx) {
		boolean retVal = true;
		if (idx == -1) {
			curAlbumType = "Selected";
			curAlbum = null;
		} else {
			curAlbumType = albumType;
			switch (albumType) {
			case "Camera":
				if (idx < AlbumModel.albumArray.size()) {
					AlbumModel.curAlbum = AlbumModel.albumArray.get(idx);
				} else
					retVal = false;
				break;
			case "Google":
				if (idx < AlbumModel.picasaArray.size()) {
					AlbumModel.curAlbum = AlbumModel.picasaArray.get(idx);
				} else
					retVal = false;
				break;

			case "Facebook":
				if (idx < AlbumModel.fbArray.size()) {
					AlbumModel.curAlbum = AlbumModel.fbArray.get(idx);
				} else
					retVal = false;
				break;
				
			case "Instagram":
				if (idx < AlbumModel.igArray.size()) {
					AlbumModel.curAlbum = AlbumModel.igArray.get(idx);
				} else
					retVal = false;
				break;
				
			case "Public":
				if (idx < AlbumModel.publicArray.size()) {
					AlbumModel.curAlbum = AlbumModel.publicArray.get(idx);
				} else
					retVal = false;
				break;				

			default:
				retVal = false;
				break;
			}
		}
		AlbumModel.curAlbumIndex = idx;
		return retVal;
	}

	static public class Album {
		public String bucketID, albumName, albumNameUnique;
		public String albumThumbnail, albumThumbnailMini;
		public int albumThumbOrientation, albumThumbOrientationMini;
		public int uriIndex;
		public int albumSize, position = 0;
		public ArrayList<Photo> preLoadList = new ArrayList<Photo>();
		public boolean preLoadListDone = false;
		public boolean valid;
		public int preLoadNum = 0;
		public String googlePagination = "";
	}

	static public class Photo {
		public String fullPath, thumbPath, title = "", subtitle = "";
		public int orientation, width, height, thumbOrientation;
		public boolean valid, isPublic = false;

		/**
		 * Arguments are path, thumbnail path, width, height, orientation, thumbnail orientation
		 * and valid, in that order; title and subtitle start empty and isPublic false.
		 */
		public Photo(String p, String tp, int w, int h, int o, int to, boolean v) {
			fullPath = p;
			thumbPath = tp;
			width = w;
			height = h;
			orientation = o;
			thumbOrientation = to;
			valid = v;
		}
	}

}
