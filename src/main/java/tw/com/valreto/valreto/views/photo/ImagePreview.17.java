package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.libs.LibJPEG;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.FrameModels.FrameModel;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
	RecyclerView mRecyclerView, mRecyclerViewF;
	ImageModels.ImageModel imageItem;
	FrameModels.FrameModel frameItem;
	CanvasParam canvasParam;
	boolean newBorderIcon;
	int imgId, filterCat, filterBarHeight, borderBarWidth, filterIconSize, borderIconSize;
	String productGroup;
	ArrayList<BorderInfo> curBorderInfo;
	byte[] cMap;
	FrameModels frameList;
	public boolean upload, uploadC;
	int uploadFrameOrder;

	public class CanvasView extends View {
		public CanvasView(Context context) {
			super(context);
			assetManager = context.getAssets();
			canvasConfig = Bitmap.Config.ARGB_8888;//Bitmap.Config.ARGB_8888 for quality, Bitmap.Config.RGB_565 for speed
			fullDecode = new BitmapFactory.Options();
			fullDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
			fullDecode.inPurgeable = true;//if true, allow reclaiming memory (only affect Android < API21)
			fullDecode.inInputShareable = true;
			fullDecode.inDither = false;
			outlineDecode = new BitmapFactory.Options();
			outlineDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
			outlineDecode.inPurgeable = true;
			outlineDecode.inInputShareable = true;
			freeCanvas();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			pPaint = new Paint();
			pPaint.setStyle(Paint.Style.FILL);
			tPaint = new Paint();
			tPaint.setStyle(Paint.Style.STROKE);
			tPaint.setARGB(255, 250, 73, 160);
			tPaint.setStrokeWidth(2f);
			// canvasParam and productGroup must be set before this view is built, or these reads
			// throw.
			previewWidth = canvasParam.maxWidthPreview;
			previewHeight = canvasParam.maxHeightPreview;
			jpegIQ = AppInfo.jpegIQ;
			mPaint.setAntiAlias(AppInfo.antialias);
			mPaint.setFilterBitmap(AppInfo.filter);
			mPaint.setDither(AppInfo.dither);
			pPaint.setAntiAlias(AppInfo.antialias);
			pPaint.setFilterBitmap(AppInfo.filter);
			pPaint.setDither(AppInfo.dither);
			tPaint.setAntiAlias(AppInfo.antialias);
			tPaint.setFilterBitmap(AppInfo.filter);
			tPaint.setDither(AppInfo.dither);
			verticalAlignCenter = productGroup.equals("GROUP_PHOTOSTICKER");
			fullDecode.inPreferQualityOverSpeed = AppInfo.decodeHQ;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Drawing is skipped until a live preview bitmap and both rects exist, so early or
			// recycled states draw nothing.
			if (!(previewBitmap == null || previewBitmap.isRecycled() || rectPreview == null || rectDisplay == null)) {
				canvas.drawBitmap(previewBitmap, rectPreview, rectDisplay, mPaint);
			}
		}

		void loadBorder(boolean net, String borderName, String addOnName) {
			freeBorderBitmap();
			System.gc();
			pPreviewRatio = 1f/canvasParam.borderRatio;
			// The ratio snaps to 1 or 2. For example, borderRatio 0.6 gives 1/0.6 = 1.67, which
			// rounds to 2, so the ratio is 2. borderRatio 0.8 gives 1.25, which rounds to 1, so
			// the ratio is 1.
			pPreviewRatio = Math.round(pPreviewRatio)>=2 ? 2f : 1f;
			// Pads filterImg so that get(imgId) below cannot go out of range.
			while (frameItem.filterImg.size()<=imgId) {
				frameItem.filterImg.add(new FrameModel.FilterParams());
			}
			FrameModel.FilterParams curFilterImg = frameItem.filterImg.get(imgId);
			// The ratio doubles unless the type is "Thumb" and all four basic values sit at 128.
			// So pPreviewRatio, and the inSampleSize taken from it, ends up as 1, 2 or 4.
			if (AppInfo.filterEnable && (!curFilterImg.type.equals("Thumb") || curFilterImg.brightness != 128 || curFilterImg.contrast != 128 || curFilterImg.saturation != 128 || curFilterImg.temperature != 128)) {
				pPreviewRatio *= 2f;
			}
			// While uploading a frame that is not yet uploaded, the decode runs at full size.
			// pPreviewRatio is still kept for later use.
			if (upload && !frameList.get(uploadFrameOrder).uploaded) {
				mPreviewRatio = 1f;
			} else {
				mPreviewRatio = pPreviewRatio;
			}
			// The cast is exact because mPreviewRatio only ever holds 1, 2 or 4 here.
			fullDecode.inSampleSize = (int)mPreviewRatio;
			// replace() changes every ".png" in the name, not only the extension.
			if (uploadC) borderName = borderName.replace(".png", "c.png");
			if (net) {
				// This takes the text between the last '/' and the last '.'. borderName must have
				// a '.' after its last '/', or substring throws.
				String name = borderName.substring(borderName.lastIndexOf("/")+1, borderName.lastIndexOf("."));
				final String filePath = AppInfo.appPath + "/borderDB/" + name + ".png";
				File file = new File(filePath);
				// A border already in borderDB is loaded from disk. Only a missing one goes
				// through loadNetBorder.
				if (!file.exists()) {
					final String borderNameF = borderName, addOnNameF=addOnName;
					loadNetBorder(borderNameF, filePath, addOnNameF);
				} else {
					final String borderNameF=borderName, filePathF=filePath, addOnNameF=addOnName;
					loadNetBorderDone(borderNameF, filePathF, addOnNameF);
				}
			} else {
				loadFromAsset(borderName, "border");
				updateBorderParameter(addOnName);
			}
		}

		private Rect rectBuffer;
		private Bitmap.Config canvasConfig;//Bitmap.Config.ARGB_8888 for quality, Bitmap.Config.RGB_565 for speed
		private int canvasWidth, canvasHeight, displayWidth, displayHeight, jpegIQ, previewWidth, previewHeight;
		private Bitmap imageBitmap, canvasBitmap, bufferBitmap, previewBitmap, rotateBitmap, borderBitmap, addOnBitmap, outlineBitmap;
		private Rect rectImage, rectDisplay, rectImageClip, rectBorderClip, rectBorderSource, rectBorderTarget, rectAddOnSource, rectAddOnTarget, rectPreview, rectPreviewClip;
		private float mPreviewRatio, pPreviewRatio;
		private float[] rectTrim = new float[8];
		private Canvas mCanvas, pCanvas, bCanvas;
		private AssetManager assetManager;
		private BitmapFactory.Options fullDecode, outlineDecode;
		private Paint mPaint, pPaint, tPaint;
		private boolean verticalAlignCenter, updateCanvas;
	}

	class FilterBarViewHolder extends RecyclerView.ViewHolder {
		private TextView name;
		private PicassoView icon;
		private View root;

		private FilterBarViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			icon = (PicassoView) itemView.findViewById(R.id.filter_bar_icon);
			name = (TextView) itemView.findViewById(R.id.filter_bar_name);
		}

		private void setData(int position) {
			// An image with id 99999 shows its full-size file for every filter. No filtered
			// thumbnails are built for it.
			if (imageItem.id==99999) {
				icon.updatePicassoParam(imageItem.fullPath, imageItem.exifOrientation, imageItem.fullPath, imageItem.exifOrientation, "dynamic");
			} else {
				// Position 0's file is the base thumbnail. Every other filter thumbnail is built
				// from it once and then reused from disk.
				if (position>0) {
					File file = new File(imageItem.URL + "-" + AppInfo.filterType[position]);
					if (!file.exists()) {
						try {
							FileInputStream fullStream = new FileInputStream(new File(imageItem.URL + "-" + AppInfo.filterType[0]));
							FileDescriptor fullFileDescriptor = fullStream.getFD();
							BitmapFactory.Options rawDecode = new BitmapFactory.Options();
							rawDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
							rawDecode.inPurgeable = true;
							rawDecode.inInputShareable = true;
							rawDecode.inDither = false;
							rawDecode.inPreferQualityOverSpeed = AppInfo.decodeHQ;
							rawDecode.inMutable = true;//follows specialFilter
							Bitmap rawFile = BitmapFactory.decodeFileDescriptor(fullFileDescriptor , null, rawDecode);
							int bWidth = rawFile.getWidth(), bHeight = rawFile.getHeight();
							// This picks the centred square to filter. For 400x300, bSize = 300,
							// bX = (400-300)>>1 = 50 and bY = 0.
							int bX = 0, bY = 0, bSize = bWidth;
							if (bWidth > bHeight) {
								bSize = bHeight;
								bX = (bWidth - bHeight)>>1;
							} else {
								bY = (bHeight - bWidth)>>1;
							}
							// With no Main.mContext the filter is skipped, yet the file below is
							// still written. The unfiltered copy then stays cached under this
							// filter's name.
							if (Main.mContext!=null) specialFilter(rawFile, AppInfo.filterType[position], 256, bX, bY, bSize, bSize, cMap, Main.mContext);
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
							FileOutputStream outLaunch = new FileOutputStream(file);
							LibJPEG.compress(rawFile, AppInfo.thumbIQ, outLaunch);
							outLaunch.close();
							// Recycled only after compress has written it out.
							if (!(rawFile == null || rawFile.isRecycled())) rawFile.recycle();
							System.gc();
							fullStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				icon.updatePicassoParam(imageItem.URL + "-" + AppInfo.filterType[position], imageItem.exifOrientation, imageItem.URL + "-" + AppInfo.filterType[position], imageItem.exifOrientation, "dynamic");
			}
			name.setText(AppInfo.filterName[position]);
			if (frameItem.filterImg.get(imgId).type.equals(AppInfo.filterType[position])) {
				name.setTextColor(getResources().getColor(R.color.colorMain));
				name.setTypeface(null, Typeface.BOLD);
			} else {
				name.setTextColor(getResources().getColor(R.color.black));
				name.setTypeface(null, Typeface.NORMAL);
			}
		}

		private void setDataBasic(int position) {
			icon.updatePicassoParam(AppInfo.basicTypeIcon[position], 1, AppInfo.basicTypeIcon[position], 1, "dynamic");
			name.setText(AppInfo.basicName[position]);
			if (frameItem.filterImg.get(imgId).basicType.equals(AppInfo.basicType[position])) {
				name.setTextColor(getResources().getColor(R.color.colorMain));
				name.setTypeface(null, Typeface.BOLD);
			} else {
				name.setTextColor(getResources().getColor(R.color.black));
				name.setTypeface(null, Typeface.NORMAL);
			}
		}
	}

	public class FilterBarAdapter extends RecyclerView.Adapter<FilterBarViewHolder> {

		@Override
		public FilterBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_bar_item, parent, false);
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			layoutParams.width = filterBarHeight;
			layoutParams.height = filterBarHeight;
			v.setLayoutParams(layoutParams);
			PicassoView icon = (PicassoView) v.findViewById(R.id.filter_bar_icon);
			icon.setSize(filterIconSize, filterIconSize);
			TextView name = (TextView) v.findViewById(R.id.filter_bar_name);
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);
			return new FilterBarViewHolder(v);
		}

		@Override
		public void onBindViewHolder(FilterBarViewHolder holder, final int position) {
			// Filter category 0 needs an image. Without one, the items are hidden rather than
			// bound.
			if ((filterCat==0 && imageItem!=null) || filterCat>0) {
				switch (filterCat) {
					case 0:
						holder.setData(position);
						break;
					case 1:
						holder.setDataBasic(position);
						break;
				}
				holder.root.setVisibility(View.VISIBLE);
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.clearAnimation();
						v.startAnimation(AnimationModel.filterClick());
						FrameModel.FilterParams curFilterImg = frameItem.filterImg.get(imgId);
						String currentItem = "";
						String[] currentArray = new String[0];
						switch (filterCat) {
							case 0:
								currentItem = curFilterImg.type;
								currentArray = AppInfo.filterType;
								break;
							case 1:
								currentItem = curFilterImg.basicType;
								currentArray = AppInfo.basicType;
								break;
						}
						int currentPos = 0;
						// If the current value is not in the array, currentPos stays 0, so item 0
						// loses its highlight.
						for (int i=0; i<currentArray.length; i++) {
							if (currentItem.equals(currentArray[i])) {
								currentPos = i;
								break;
							}
						}
						// Tapping the item that is already selected does nothing.
						if (!currentItem.equals(currentArray[position])) {
							updateIconText((FilterBarViewHolder) mRecyclerViewF.findViewHolderForAdapterPosition(currentPos), (FilterBarViewHolder) mRecyclerViewF.findViewHolderForAdapterPosition(position));
							switch (filterCat) {
								case 0:
									curFilterImg.type = AppInfo.filterType[position];
									// A new filter restarts at strength 256, and the old cMap is
									// dropped before the filter is redrawn.
									curFilterImg.strength = 256;
									Main.localStorageW.putString("favoriteFilterF", AppInfo.filterType[position]).apply();
									cMap = new byte[0];
									updateFilterProgress(false);
									updateFilter();
									break;
								case 1:
									curFilterImg.basicType = AppInfo.basicType[position];
									Main.localStorageW.putString("favoriteFilterB", AppInfo.basicType[position]).apply();
									// Only basic position 0 resets brightness, contrast,
									// saturation and temperature to 128 and redraws. Other
									// positions only update the progress control.
									if (position==0) {
										curFilterImg.brightness = 128;
										curFilterImg.contrast = 128;
										curFilterImg.saturation = 128;
										curFilterImg.temperature = 128;
										updateFilter();
									}
									updateBasicProgress(false);
									break;
							}
						}
					}
				});
			} else {
				holder.root.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onViewRecycled(FilterBarViewHolder holder) {
			// Clears the listener so a recycled holder does not keep a click handler bound to its
			// old position.
			holder.root.setOnClickListener(null);
		}

		@Override
		public void onViewAttachedToWindow(FilterBarViewHolder holder) {
			// Holders are restyled on attach because the selection may have changed while they
			// were off-screen, where findViewHolderForAdapterPosition could not reach them.
			int position = holder.getAdapterPosition();
			// Same padding as in loadBorder, because this can run before any border is loaded.
			if (frameItem.filterImg.size()<=imgId) {
				for (int i = frameItem.filterImg.size(); i <= imgId; i++) {
					frameItem.filterImg.add(new FrameModel.FilterParams());
				}
			}
			FrameModel.FilterParams curFilterImg = frameItem.filterImg.get(imgId);
			switch (filterCat) {
				case 0:
					if (curFilterImg.type.equals(AppInfo.filterType[position])) {
						holder.name.setTextColor(getResources().getColor(R.color.colorMain));
						holder.name.setTypeface(null, Typeface.BOLD);
					} else {
						holder.name.setTextColor(getResources().getColor(R.color.black));
						holder.name.setTypeface(null, Typeface.NORMAL);
					}
					break;
				// Any category other than 0 is styled from basicType. This matches getItemCount,
				// where any category other than 1 counts filterType.
				default:
					if (curFilterImg.basicType.equals(AppInfo.basicType[position])) {
						holder.name.setTextColor(getResources().getColor(R.color.colorMain));
						holder.name.setTypeface(null, Typeface.BOLD);
					} else {
						holder.name.setTextColor(getResources().getColor(R.color.black));
						holder.name.setTypeface(null, Typeface.NORMAL);
					}
					break;
			}
		}

		public void updateIconText(FilterBarViewHolder oldView, FilterBarViewHolder newView) {
			if (oldView!=null) {
				oldView.name.setTextColor(getResources().getColor(R.color.black));
				oldView.name.setTypeface(null, Typeface.NORMAL);
			}
			if (newView!=null) {
				newView.name.setTextColor(getResources().getColor(R.color.colorMain));
				newView.name.setTypeface(null, Typeface.BOLD);
			}
		}

		@Override
		public int getItemCount() {
			int size = 0;
			switch (filterCat) {
				case 0:
				default:
					size = AppInfo.filterType.length;
					break;
				case 1:
					size = AppInfo.basicType.length;
					break;
			}
			return size;
		}
	}

	class BorderBarViewHolder extends RecyclerView.ViewHolder {
		private PicassoView icon;
		private View root;

		private BorderBarViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			icon = (PicassoView) itemView.findViewById(R.id.border_bar_icon);
		}

		private void setData(int position) {
			String iconURL = curBorderInfo.get(position).image;
			if (frameItem.borderId==position) {
				root.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
				// The selected item shows the "B.png" variant of its icon when newBorderIcon is
				// set.
				if (newBorderIcon) iconURL = iconURL.replace(".png", "B.png");
			} else {
				root.setBackgroundDrawable(null);
			}
			icon.setSource(iconURL);
		}
	}

	public class BorderBarAdapter extends RecyclerView.Adapter<BorderBarViewHolder> {

		@Override
		public BorderBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.border_bar_item, parent, false);
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			layoutParams.width = borderBarWidth;
			layoutParams.height = borderBarWidth;
			v.setLayoutParams(layoutParams);
			PicassoView icon = (PicassoView) v.findViewById(R.id.border_bar_icon);
			icon.setSize(borderIconSize, borderIconSize);
			return new BorderBarViewHolder(v);
		}

		@Override
		public void onBindViewHolder(BorderBarViewHolder holder, final int position) {
			// With one border or none, the bar items are hidden, so there is nothing to pick.
			if (curBorderInfo.size()>1) {
				holder.setData(position);
				holder.root.setVisibility(View.VISIBLE);
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchBorder(position);
					}
				});
			} else {
				holder.root.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onViewRecycled(BorderBarViewHolder holder) {
			holder.root.setOnClickListener(null);
		}

		@Override
		public void onViewAttachedToWindow(BorderBarViewHolder holder) {
			int position = holder.getAdapterPosition();
			String iconURL = curBorderInfo.get(position).image;
			if (frameItem.borderId==position) {
				holder.root.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
				if (newBorderIcon) iconURL = iconURL.replace(".png", "B.png");
			} else {
				holder.root.setBackgroundDrawable(null);
			}
			holder.icon.setSource(iconURL);
		}

		public void updateIconBackground(int oldId, int newId) {
			// Off-screen holders come back null and are skipped. onViewAttachedToWindow restyles
			// them when they reappear.
			BorderBarViewHolder oldView = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(oldId);
			if (oldView != null) oldView.root.setBackgroundDrawable(null);
			BorderBarViewHolder newView = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(newId);
			if (newView != null) {
				newView.root.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
				// The old holder's icon is not switched back from its "B.png" variant here. Only
				// its background is cleared.
				if (newBorderIcon) {
					String iconURL = curBorderInfo.get(newId).image.replace(".png", "B.png");
					newView.icon.setSource(iconURL);
				}
			}
		}

		/**
		 * Rebinds every visible holder. Positions that are not laid out are left to
		 * onViewAttachedToWindow.
		 */
		public void updateIconBackgroundAll() {
			for (int i = 0; i<curBorderInfo.size(); i++) {
				BorderBarViewHolder iconHolder = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
				if (iconHolder != null) iconHolder.setData(i);
			}
		}

		@Override
		public int getItemCount() {
			return curBorderInfo.size();
		}
	}
}
