package tw.com.valreto.valreto.views.photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.BorderColorInfo;
import tw.com.valreto.valreto.models.ClipInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    FrameModels frameList;
    int curFrameOrder;
    boolean updateAllFrames;
    boolean drawing;
    CanvasParam canvasParam;
    FrameModels.FrameModel frameItem;
    BorderBarAdapter mAdapter;
    long switchStart;
    long switchDiff;
    Integer[] frameSet;
    String productName;
    String productGroup;
    int pageNumMax;
    int canvasNum;
    ArrayList<Integer[]> frameInCanvas;
    public boolean upload;
    int curCanvas;
    int[] curLayoutSetEven;
    int[] curLayoutSetOdd;
    boolean updateBorder;
    boolean forceKeepBorderUI;

    int[] outlineInfo;
    int[] clipInfo;

    int focusFrame;
    int frameSetIndex;

    int defaultBorder;

    ArrayList<BorderInfo> curBorderInfo;
    ArrayList<BorderInfo> curBorderInfoCover;
    ArrayList<BorderInfo> curBorderInfoBack;
    ArrayList<BorderInfo> curBorderInfoPage;
    BorderSet curBorderSet;

    void updateFrameInCanvas() {
        frameInCanvas.clear();
        int frameNum = frameList.size();
        if (frameNum > 0) {
            // Each frame gets its own canvas. An empty list leaves canvasNum unchanged.
            canvasNum = frameNum;
            for (int i = 0; i < canvasNum; i++) {
                frameInCanvas.add(new Integer[] {i});
            }
        }
        genPageNameList();
    }


    // curFrameOrder == -1: use the current frame order
    void borderToOutline(FrameModels.Layout layoutItem, int curFrameOrder) {
        int[] curOutlineUrlSet;
        if (curFrameOrder == -1) curFrameOrder = this.curFrameOrder;

        if (productGroup.equals("GROUP_BOOK")) {
            if (layoutItem.outlineNameL.length() > 0 &&
                layoutItem.outlineNameR.length() > 0) {
                if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                    // Products 3 and 8 put odd pages on the right, products 2 and 4 on the left;
                    // product 6 is always right.
                    if (curFrameOrder % 2 == 1) {
                        clipInfo = ClipInfo.book3.right;
                    } else {
                        clipInfo = ClipInfo.book3.left;
                    }
                } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                    if (curFrameOrder % 2 == 1) {
                        clipInfo = ClipInfo.book2.left;
                    } else {
                        clipInfo = ClipInfo.book2.right;
                    }
                } else if (ProductInfo.curProduct.productId == 6) {
                    clipInfo = ClipInfo.book6.right;
                }

                // noframe or product 5 overrides any clip chosen above with zero clipping.
                if (frameItem.layout.borderName.equals("noframe") ||
                    ProductInfo.curProduct.productId == 5) {
                    clipInfo = new int[] {0, 0, 0, 0};
                }
            } else {
                if (curFrameOrder == 0) {
                    if (ProductInfo.curProduct.productId == 6) {
                        clipInfo = new int[] {112, 0, 0, 0};
                    } else {
                        clipInfo = new int[] {0, 0, 0, 0};
                    }
                } else {
                    if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                        clipInfo = ClipInfo.book3.left;
                    } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                        clipInfo = ClipInfo.book2.left;
                    }
                }
            }
        }

        // This writes clip on the shared layout object. A negative first clip value on either side
        // leaves clip as it was.
        if (productGroup.equals("GROUP_BOOK") && layoutItem.clipL[0] >= 0 && layoutItem.clipR[0] >= 0) {
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                if (curFrameOrder % 2 == 1) {
                    layoutItem.clip = layoutItem.clipR;
                    curOutlineUrlSet = layoutItem.outlineImgR;
                } else {
                    layoutItem.clip = layoutItem.clipL;
                    curOutlineUrlSet = layoutItem.outlineImgL;
                }
            } else if (ProductInfo.curProduct.productId == 6) {
                layoutItem.clip = layoutItem.clipR;
                curOutlineUrlSet = layoutItem.outlineImgR;
            } else {
                if (curFrameOrder % 2 == 1) {
                    layoutItem.clip = layoutItem.clipL;
                    curOutlineUrlSet = layoutItem.outlineImgL;
                } else {
                    layoutItem.clip = layoutItem.clipR;
                    curOutlineUrlSet = layoutItem.outlineImgR;
                }
            }
        } else if (ProductInfo.curProduct.productName.equals("book5")) {
            if (curFrameOrder % 2 == 1) {
                curOutlineUrlSet = layoutItem.outlineImgL;
            } else {
                curOutlineUrlSet = layoutItem.outlineImgR;
            }
        } else if (productName.equals("note1") && layoutItem.outlineImgL != null && layoutItem.outlineImgR != null) {
            // note1 takes the left outline only for order 1, not for every odd order.
            if (curFrameOrder == 1) {
                curOutlineUrlSet = layoutItem.outlineImgL;
            } else {
                curOutlineUrlSet = layoutItem.outlineImgR;
            }
        } else {
            curOutlineUrlSet = layoutItem.outlineImg;
        }

        float ratio =canvasParam.outlineRatio;
        // Element 2 of the outline scales against the clipped width and element 3 against the
        // clipped height. Width 1200 with clips 100 and 100 leaves 1000, so an outline width of
        // 1000 at ratio 0.5 gives rw 0.5.
        float ratio1 = (layoutItem.size.width - layoutItem.clip[0] - layoutItem.clip[1]);
        float ratio2 = (layoutItem.size.height - layoutItem.clip[2] - layoutItem.clip[3]);
        float rw = curOutlineUrlSet[2] * ratio / ratio1;
        float rh = curOutlineUrlSet[3] * ratio / ratio2;
        float borderRatio;
	    // The smaller scale is kept so one factor serves both dimensions.
	    if (rw < rh) {
	        borderRatio = rw;
        } else {
	        borderRatio = rh;
        }
        canvasParam.borderRatio = borderRatio;
        outlineInfo = curOutlineUrlSet;
    }

    class BorderSet {
        ArrayList<Integer> set;
        int setNum;
        BorderSet() {
        }
        BorderSet(ArrayList<Integer> set, int setNum) {
            this.set = set;
            this.setNum = setNum;
        }
    }

    class BorderInfo {
        String image;
        String imagePure;
        int net;
        ArrayList<FrameModels.Layout> layouts;
        int useCalendar;
    }

    boolean bestFitBorder(String pngName) {
        return pngName.equals("bestfit");
    }

    class FitResult {
        int fitId;
        int userFitId;
        int lastId;
        FitResult(int id1, int id2, int id3) {
            fitId = id1;
            userFitId = id2;
            lastId = id3;
        }
    }

    FitResult findFitLayout(BorderInfo borderSet, String imgComb, boolean force, boolean keepLayout, int curLayoutId, int orderOffset, ArrayList<Float> imgPhotoFit) {
        int layoutNum = borderSet.layouts.size();

	    FrameModels.Layout curLayout = frameItem.layout;

        ArrayList<Integer> index1 = new ArrayList<>();  // matching using imgComb
	    ArrayList<Integer> index2 = new ArrayList<>();
	    ArrayList<Integer> index3 = new ArrayList<>();
        ArrayList<Float> diffArr = new ArrayList<>();
        ArrayList<Integer> iterLayout = new ArrayList<>();
        if (curLayoutId == -1) {
            if (productGroup.equals("GROUP_CALENDAR")) {
                // Offset 0, or a first layout with several photos, searches all layouts. Odd
                // offsets use the odd set, except calendar4, which uses the even set.
                if (orderOffset == 0 || borderSet.layouts.get(0).imgPos.size() > 1) {
                    iterLayout.clear();
                    for (int i = 0; i < layoutNum; i++) {
                        iterLayout.add(i);
                    }
                } else if (orderOffset % 2 == 1) {
                    iterLayout.clear();
                    if (productName.equals("calendar4")) {
                        for (int layoutId: curLayoutSetEven) {
                            iterLayout.add(layoutId);
                        }
                    } else {
                        for (int layoutId: curLayoutSetOdd) {
                            iterLayout.add(layoutId);
                        }
                    }
                } else {
                    iterLayout.clear();
                    for (int layoutId: curLayoutSetEven) {
                        iterLayout.add(layoutId);
                    }
                }
                layoutNum = iterLayout.size();
            } else {
                iterLayout.clear();
                for (int i = 0; i < layoutNum; i++) {
                    iterLayout.add(i);
                }
            }
        } else {
	        if (curLayoutId >= layoutNum) {
	        	// An out-of-range id wraps, so 7 with 5 layouts becomes 2.
	        	curLayoutId = curLayoutId % layoutNum;
	        }
	        iterLayout.clear();
	        iterLayout.add(curLayoutId);
            layoutNum = 1;
        }

	    // A multi-photo current layout overrides both the requested id and the calendar sets.
	    if (keepLayout && curLayout.imgPos.size() > 1) {
		    iterLayout.clear();
		    iterLayout.add(frameItem.layoutId);
		    layoutNum = 1;
	    }

        int idx = -1;
        boolean foundSameLayout = false;
        for (int index = 0; index < layoutNum; index++) {
            idx = iterLayout.get(index);
            String imgCombCompare = "";
            // Only the characters at even positions of the type string are compared, so a type of
            // length 5 yields a 3-letter key from positions 0, 2 and 4.
            for (int i = 0; i < borderSet.layouts.get(idx).type.length(); i+=2) {
                imgCombCompare += borderSet.layouts.get(idx).type.charAt(i);
            }

            float layoutDiff = 0;   // get most similar layout
            for (int i = 0; i < borderSet.layouts.get(idx).imgPos.size(); i++) {
                if (i >= imgPhotoFit.size()) continue;
                // The 1e-3 keeps a zero height from dividing by zero; a 300x200 slot gives about
                // 1.5. Slots beyond the photos supplied are skipped, not penalised.
                float wh = borderSet.layouts.get(idx).imgPos.get(i).w / (borderSet.layouts.get(idx).imgPos.get(i).h + 1e-3f);
                layoutDiff += Math.abs(imgPhotoFit.get(i) - wh);
            }

            diffArr.add(layoutDiff);

            if (imgComb.equals(imgCombCompare)) index1.add(idx);
            if (imgCombCompare.contains("S")) index3.add(idx);

            if (keepLayout) continue;

            if (force) {
                if (curLayout.type.equals(borderSet.layouts.get(idx).type)) {
                    foundSameLayout = true;
                    break;
                }
            }
        }

        // the user's layout only counts when the same layout type was found
        if (!foundSameLayout) {
            // The user's layout is reported only when force found a layout of the same type;
            // keepLayout always leaves it at -1.
            idx = -1;
        }

	    // This throws if diffArr is empty, so at least one layout must be examined.
	    float minDiff = Collections.min(diffArr);
        for (int i = 0; i < diffArr.size(); i++) {
            if (Math.abs(diffArr.get(i) - minDiff) <= AppInfo.aspectFitEps) {
                index2.add(i);
            }
        }
        // find common
        index1.retainAll(index2);

        int fitId = -1;
        if (index1.size() > 0) {
            // orderOffset cycles through equal candidates: with 3 matches and offset 4, the second
            // match is used. orderOffset must not be negative.
            fitId = index1.get(orderOffset % index1.size());
        }

        int lastId;
        if (index3.size() > 0) {
            lastId = index3.get(orderOffset % index3.size());
        } else {
            // With no layout whose key contains "S", the last layout examined is used.
            lastId = iterLayout.get(layoutNum-1);
        }

        // A "bestfit" border reports no fit and no user layout, only lastId.
        if (bestFitBorder(borderSet.imagePure)) {
        	fitId = -1;
        	idx = -1;
        }

        return new FitResult(fitId, idx, lastId);
    }

    void updateBorderPreset(int curFrameOrder, boolean extend, boolean first) {
    	// border preset for cover, back
	    if (curFrameOrder  <= 0) {
	    	if (curBorderInfoCover.size() > 0 && !curBorderInfo.equals(curBorderInfoCover)) {
			    curBorderInfo = curBorderInfoCover;
			    updateBorder = true;
		    }
	    } else if (curFrameOrder+1 == pageNumMax) {
	    	if (curBorderInfoBack.size() > 0 && !curBorderInfo.equals(curBorderInfoBack)) {
	    		curBorderInfo = curBorderInfoBack;
	    		updateBorder = true;
		    }
	    } else {
		    if (curBorderInfoPage.size() > 0 && !curBorderInfo.equals(curBorderInfoPage)) {
			    curBorderInfo = curBorderInfoPage;
			    updateBorder = true;
		    }
	    }

	    if (updateBorder) {
            updateBorderSet();
            if (mAdapter != null) {
                // RecyclerView adapters must be notified on the UI thread.
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
	        }
	        if (upload && extend && forceKeepBorderUI) {
	            if (first) prepareFrameCallback();
	        } else {
                if (first) prepareFrameCallback();
	        }
	    } else {
		    if (first) prepareFrameCallback();
	    }
    }

	void updateBorderSet() {
		// get default set
		String[] defaultSet;

		int defaultNum;

		ArrayList<BorderColorInfo.BorderColor> bset = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        defaultSet = bset.get(defaultBorder).set;
		// A setNum of -1 means the whole default set counts.
		if (bset.get(defaultBorder).setNum == -1) {
            defaultNum = defaultSet.length;
        } else {
		    defaultNum = bset.get(defaultBorder).setNum;
        }

		if (curBorderInfo.equals(curBorderInfoPage)) {  // use page set
			// An empty page set keeps the default set.
			if (bset.get(defaultBorder).pageSet.length != 0) {
				defaultSet = bset.get(defaultBorder).pageSet;

				if (bset.get(defaultBorder).pageSetNum == -1) {
					defaultNum = defaultSet.length;
				} else {
					defaultNum = bset.get(defaultBorder).pageSetNum;
				}
			}
		}

		curBorderSet = new BorderSet();
		ArrayList<Integer> set = new ArrayList<>();

		// The default set's order is kept, and only the first border with each name is used.
		// Unknown names are skipped.
		for (int i = 0; i < defaultSet.length; i++) {
			// add default set
			for (int j = 0; j < curBorderInfo.size(); j++) {
				if (curBorderInfo.get(j).imagePure.equals(defaultSet[i])) {
					set.add(j);
					break;
				}
			}
		}

		// Falling back to index 0 assumes curBorderInfo has at least one entry.
		if (set.size() == 0) {    // no default, use first
			set.clear();
			set.add(0);
		}

		curBorderSet.set = set;
		curBorderSet.setNum = defaultNum;
	}

	void switchFrame(boolean toSelect) {
		// drawing blocks re-entry until the frame is drawn; it is set before prepareFrame.
		if (drawing) return;

		if (!upload) {
	        // The spinner starts only on the first switch or once switchDiff reaches the
	        // threshold.
	        if (switchStart == 0 || switchDiff >= AppInfo.spinnerThreshold) {
                Main.mSpinner.start();
	        }
			switchStart = System.currentTimeMillis();
		}

		if (toSelect) {
			focusFrame = curFrameOrder;
			for (int i = 0; i < canvasNum; i++) {
				// If no canvas holds curFrameOrder, curCanvas keeps its previous value.
				List<Integer> candidates = Arrays.asList(frameInCanvas.get(i));
				if (candidates.indexOf(curFrameOrder) != -1) {
					curCanvas = i;
					break;
				}
			}

			frameSet = frameInCanvas.get(curCanvas);
		} else {
			frameSet = frameInCanvas.get(curCanvas);
			// Without a selection, focus goes to the last frame of the canvas.
			focusFrame = frameSet[frameSet.length-1];
		}

		drawing = true;
		updateAllFrames = true;
		frameSetIndex = 0;
		// Drawing always begins at the first frame of the canvas.
		curFrameOrder = frameSet[frameSetIndex];
		Main.localStorageW.putInt(productName + "LatestFrame", curFrameOrder);
		prepareFrame(false);    // Decide if this frame need to reset border RecyclerView
	}

	void prepareFrame(boolean forceUI) {
		// next or switch frame or prepare page with new border, preview
		if (frameSetIndex != frameSet.length-1 && !forceUI) {
			updateBorderPreset(curFrameOrder, false, true);
		} else {
            updateBorderPreset(curFrameOrder, true, true);
		}
	}


	void prepareFrameCallback() {
		// frameItem must be refreshed before drawFrame reads it.
		frameItem = frameList.get(curFrameOrder);
		drawFrame(false);
	}

}
