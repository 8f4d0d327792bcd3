package tw.com.valreto.valreto.views.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.libs.LibJPEG;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {

	public class CanvasView extends View {

		// Preview image
		private Bitmap borderBitmap;
		private Bitmap addOnBitmap;
		private Bitmap outlineBitmap;
		private Bitmap canvasBitmap;
		// Upload image
		private int jpegIQ;
		// Draw canvas
		private Paint mPaint;
		private Canvas mCanvas;
		private Rect rectImage;
		private Rect rectPreview;
		private Rect rectBorderClip;
		private Rect rectBorderSource;
		private Rect rectBorderTarget;
		private Rect rectAddOnSource;
		private Rect rectAddOnTarget;
		private float mPreviewRatio;
		// Draw preview
		private Paint pPaint;
		private Canvas pCanvas;
		private Rect rectPreviewClip;
		private float pPreviewRatio;
		// Draw trim (crop marks)
		private Paint tPaint;
		private float[] rectTrim = new float[8];
		// Text position
		private boolean verticalAlignCenter;

		long drawCanvas() {

			// Draw border
			drawBorder();

			// Draw photo and text
			if (bestFitBorder(frameItem.layout.borderName)) {
				drawPhoto();
			}
			drawText();

			// Draw preview image
			drawPreview();

			// Create upload image
			long uploadSize = 0;
			if (upload) {
				if (!((FrameModels.FrameModel) frameList.get(uploadFrameOrder)).uploaded) {
					// Source bitmaps are released before compressing to reduce memory use. A frame
					// already marked uploaded returns 0.
					freeImageBitmap();
					freeRotateBitmap();
					freeBorderBitmap();
					freeAddOnBitmap();
					uploadSize = createUploadImage();
				}
			}

			// update UI
			if (!uploadC) {
				// invalidate must run on the UI thread.
				Main.mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidate();
					}
				});
			}

			return uploadSize;
		}

		void updateRect(float x, float y, float x2, float y2) {
			float w = x2 - x;
			float h = y2 - y;
			// Converts preview coordinates to canvas coordinates. For example, x 50 with
			// mPreviewRatio 0.5 gives 100.
			rectImage.set(Math.round(x / mPreviewRatio), Math.round(y / mPreviewRatio), Math.round((x + w) / mPreviewRatio), Math.round((y + h) / mPreviewRatio));
		}

		void drawBorder() {

			// for background
			if (borderBitmap != null) {
				// Drawing a recycled bitmap throws, so recycled bitmaps are skipped.
				if (!borderBitmap.isRecycled()) {
					mCanvas.drawBitmap(borderBitmap, rectBorderSource, rectBorderTarget, mPaint);
				}
			}

			// for image mask
			if (addOnBitmap != null) {
				if (!addOnBitmap.isRecycled()) {
					mCanvas.drawBitmap(addOnBitmap, rectAddOnSource, rectAddOnTarget, mPaint);
				}
			}
		}

		void drawText() {

			// Text
			ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;
			ArrayList<FrameModels.Layout.TextPos> textPos = frameItem.layout.textPos;
			ArrayList<FrameModels.Layout.ImgPos> imgPos = frameItem.layout.imgPos;
			// Text is measured with pPaint at preview scale and multiplied by rate to get
			// canvas-scale widths. For example, size 60, mPreviewRatio 2 and pPreviewRatio 4 give
			// mPaint 30 and pPaint 15, so a width of 100 measured at 15 becomes 200.
			float rate = pPreviewRatio / mPreviewRatio;

			for (int i = 0; i < textPos.size(); i++) {

				if (contentTxt.size() > i) {

					// Text Setting
					String text = contentTxt.get(i).text;
					String font = contentTxt.get(i).font;
					float size = contentTxt.get(i).size / mPreviewRatio;
					String rgb = contentTxt.get(i).color;
					String align = contentTxt.get(i).align;

					// Text Position (fix pos 0, 0)
					float xPos = rectBorderSource.left;
					float yPos = rectBorderSource.top;
					float x = textPos.get(i).x / mPreviewRatio - xPos;
					float y = textPos.get(i).y / mPreviewRatio - yPos;
					float w = textPos.get(i).w / mPreviewRatio;
					float h = textPos.get(i).h / mPreviewRatio;
					float gap = 0;

					if (i < imgPos.size()) {
						// gap is the lowest yPosition allowed when auto-adjust moves a text block
						// upward.
						gap = (imgPos.get(i).y * 2 + imgPos.get(i).h) / mPreviewRatio - (Math.abs(h) + y);
					}

					int singleLine = textPos.get(i).singleLine;
					int orientation = textPos.get(i).orientation;

					if (font.length() > 0) {
						if (font.equals("bold")) {
							mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
							pPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
						} else {
							mPaint.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + font + ".ttf"));
							pPaint.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + font + ".ttf"));
						}
					} else {
						mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						pPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
					}

					mPaint.setTextSize(size);
					pPaint.setTextSize(contentTxt.get(i).size / pPreviewRatio);

					// The color must be in "#RRGGBB" form; any other form makes substring or
					// parseInt throw.
					int R = Integer.parseInt(rgb.substring(1, 3), 16);
					int G = Integer.parseInt(rgb.substring(3, 5), 16);
					int B = Integer.parseInt(rgb.substring(5), 16);
					mPaint.setARGB(0xFF, R, G, B);
					pPaint.setARGB(0xFF, R, G, B);

					// Any align value other than "0", "1" or "2" leaves textOffsetX at 0 and keeps
					// the alignment set for the previous text.
					int textAlign = -1;
					switch (align) {
					case "0":
						textAlign = 0;
						break;
					case "1":
						textAlign = 1;
						break;
					case "2":
						textAlign = 2;
						break;
					}

					float textOffsetX = 0;

					switch (textAlign) {
					case 0:
						mPaint.setTextAlign(Paint.Align.LEFT);
						pPaint.setTextAlign(Paint.Align.LEFT);
						textOffsetX = x;
						break;
					case 1:
						mPaint.setTextAlign(Paint.Align.CENTER);
						pPaint.setTextAlign(Paint.Align.CENTER);
						textOffsetX = x + w / 2;
						break;
					case 2:
						mPaint.setTextAlign(Paint.Align.RIGHT);
						pPaint.setTextAlign(Paint.Align.RIGHT);
						textOffsetX = x + w;
						break;
					}

					float yMax = Math.abs(h) + y;
					ArrayList<String> myLines = new ArrayList<String>();

					if (orientation == 0) {

						// Text Horizontal
						float yPosition = y;
						float textOffsetY = y;
						int textCount = 0;
						boolean isBroken = false;

						for (int textLen = 0; textLen < text.length(); textLen++) {
							// A line ends at '\n' or at the last character, and only the last
							// character is kept in the line. Empty text produces no lines.
							if (text.charAt(textLen) == '\n' || textLen == (text.length() - 1)) // 斷行
							{
								String delim = "";
								if (text.charAt(textLen) == '\n') {
									delim = text.substring(textCount, textLen);
								} else {
									delim = text.substring(textCount, textLen + 1);
								}

								String[] subText = delim.split(" ");
								textCount = textLen + 1;

								// 超過行數，則跳過
								textOffsetY = textOffsetY + size;
								// On overflow with auto-adjust, the whole block moves up one line
								// instead of stopping, until it would pass gap.
								if (textOffsetY > yMax) {
									if ((productName.equals("photo") && autoAdjustText(frameItem.layout.image)) || frameItem.layout.autoAdjustText) {
										yPosition -= size;
										if (yPosition < gap) {
											yPosition += size;
											break;
										}
										textOffsetY -= size;
									} else {
										break;
									}
								}

								float wdth = pPaint.measureText(delim) * rate;
								if (wdth > w) {
									do {
										String str = subText[0];

										wdth = pPaint.measureText(str) * rate;
										if (wdth > w) {

											// 初始字串
											int maxLen = (int) Math.floor(w / (wdth / str.length()));
											float maxWdth;
											int textLength;
											String sbstr;

											do {
												if (maxLen > str.length()) {
													maxLen = str.length();
												}

												sbstr = str.substring(0, maxLen);
												textLength = maxLen;

												// 顯示字串長度超出
												maxWdth = pPaint.measureText(sbstr) * rate;
												// Shrinks and then grows the prefix, stepping back
												// one, so sbstr ends up as the longest prefix of str
												// that fits within w.
												while (maxWdth > w) {
													textLength--;
													sbstr = str.substring(0, textLength);
													maxWdth = pPaint.measureText(sbstr) * rate;
												}

												// 顯示字串未超出
												while (maxWdth <= w) {
													textLength++;
													sbstr = str.substring(0, textLength);
													maxWdth = pPaint.measureText(sbstr) * rate;
												}
												textLength--;
												sbstr = str.substring(0, textLength);
												str = str.substring(textLength);

												// 斷行
												myLines.add(sbstr);
												textOffsetY = textOffsetY + size;
												if (textOffsetY > yMax && ((productName.equals("photo") && autoAdjustText(frameItem.layout.image)) || frameItem.layout.autoAdjustText)) {
													yPosition -= size;
													if (yPosition < gap) {
														yPosition += size;
													} else {
														textOffsetY -= size;
													}
												}
											} while (pPaint.measureText(str) * rate > w && textOffsetY <= yMax);

											if (textOffsetY <= yMax) {
												subText[0] = str;
											} else {
												isBroken = true;
											}
										} else {
											int index = 1;
											// Adds words until the joined string reaches w or the
											// words run out.
											while (pPaint.measureText(str) * rate < w && index < subText.length) {
												index++;
												str = TextUtils.join(" ", Arrays.copyOfRange(subText, 0, index));
											}

											boolean nonEASCII = false;
											wdth = pPaint.measureText(str) * rate;
											// Drops the word that overflowed. A word outside the
											// EASCII range (such as unspaced CJK text) may be
											// split character by character to fill the line.
											if (wdth > w) {
												index--;
												nonEASCII = !isEASCII(subText[index]);
											}

											String s1 = TextUtils.join(" ", Arrays.copyOfRange(subText, 0, index));

											if (nonEASCII && pPaint.measureText(s1 + " ") * rate < w) {
												s1 += " ";
												str = subText[index];
												int charLen = 0;
												String s2 = s1;
												// Adds characters of the split word while the line
												// still fits, then removes the last one that
												// overflowed.
												while (pPaint.measureText(s2) * rate <= w && charLen < str.length()) {
													charLen++;
													s2 = s1 + str.substring(0, charLen);
												}

												charLen--;
												s1 = s1 + str.substring(0, charLen);
												myLines.add(s1);

												subText = Arrays.copyOfRange(subText, index, subText.length);
												subText[0] = str.substring(charLen);
											} else {
												myLines.add(s1);
												subText = Arrays.copyOfRange(subText, index, subText.length);
											}

											// 斷行
											textOffsetY = textOffsetY + size;
											if (textOffsetY > yMax && ((productName.equals("photo") && autoAdjustText(frameItem.layout.image)) || frameItem.layout.autoAdjustText)) {
												yPosition -= size;
												if (yPosition < gap) {
													yPosition += size;
												} else {
													textOffsetY -= size;
												}
											}
										}
									} while (pPaint.measureText(TextUtils.join(" ", subText)) * rate > w && textOffsetY <= yMax && !isBroken);

									if (textOffsetY <= yMax) {
										myLines.add(TextUtils.join(" ", subText));
									} else {
										isBroken = true;
									}
								} else {
									myLines.add(delim);
								}
							}
						}

						// drawText takes a baseline, so the first line sits one size below
						// yPosition, which auto-adjust may have moved up.
						textOffsetY = yPosition + size;

						// 垂直置中
						int lineCount = myLines.size();
						if (verticalAlignCenter) {
							// Centers the lines in the box. For example, h 100 with two lines of
							// size 30 shifts them down by 20.
							float yShift = Math.abs(h) - lineCount * size;
							textOffsetY = textOffsetY + yShift / 2;
						}

						for (int i2 = 0; i2 < lineCount; i2++) {
							// Draw text
							mCanvas.drawText(myLines.get(i2), textOffsetX, i2 * size + textOffsetY, mPaint);
						}
					} else {

						mPaint.setTextAlign(Paint.Align.LEFT);
						pPaint.setTextAlign(Paint.Align.LEFT);
						float textOffsetY = y;
						textOffsetX = x;
						float xMax = x + w;

						for (int textLen = 0; textLen < text.length(); textLen++) {

							// 採直排印刷, 非單字情況
							boolean isEASCII = false;
							boolean isBroken = false;
							// At the start of each word, an EASCII word that would overrun the
							// current column starts a new column if this column already has text.
							if ((textLen > 0 && text.charAt(textLen - 1) == ' ') || textLen == 0) {
								int idx = text.indexOf(" ", textLen);
								if (idx == -1) {
									idx = text.length();
								}

								String str = text.substring(textLen, idx);
								isEASCII = isEASCII(str);
								if (str.length() * size + textOffsetY > yMax && textOffsetY != y) {
									isBroken = true;
								}
							}

							// Text Single Line, Break Page
							if (isEASCII && isBroken) {
								textOffsetX += size;
								textOffsetY = y;
							}

							// These characters are drawn rotated and advance by their own measured
							// width; all other characters advance by size.
							float gapY = 0;
							if (text.charAt(textLen) == '-' || text.charAt(textLen) == '~' || text.charAt(textLen) == '—'
									|| text.charAt(textLen) == '～' || text.charAt(textLen) == ' ') // 轉向顯示半形(注意：全形'-', '～'跟半形的'~', '-'是不一樣!!
							{
								gapY = pPaint.measureText(text.substring(textLen, textLen + 1)) * rate;
							} else {
								textOffsetY += size;
							}

							// Text single line
							if ((textOffsetY + gapY > yMax || textOffsetX != x) && singleLine == 1) {
								break;
							}

							// 超過欄數, 則斷頁
							float nextX = textOffsetX + size;
							if (nextX > xMax) {
								break;
							}

							// 換行
							if (text.charAt(textLen) != '\n' && textOffsetY + gapY > yMax) {
								if (text.charAt(textLen) == '-' || text.charAt(textLen) == '~' || text.charAt(textLen) == '—'
										|| text.charAt(textLen) == '～' || text.charAt(textLen) == ' ') {
									gapY = pPaint.measureText(text.substring(textLen, textLen + 1)) * rate;
									textOffsetY = y;
								} else {
									textOffsetY = y + size;
									gapY = 0;
								}

								if ((textOffsetY + gapY > yMax || nextX != x) && singleLine == 1 || nextX + size > xMax) {
									break;
								}
								textOffsetX = nextX;
							}

							if (text.charAt(textLen) == '\n') {
								textOffsetY = y;
								textOffsetX += size;
								gapY = 0;

							} else {
								// Draw Vertical
								String displayChar = text.substring(textLen, textLen + 1);
								float width = pPaint.measureText(displayChar) * rate;
								// Centers the glyph across the column: w wide for a single line,
								// size wide otherwise.
								float xx = textOffsetX + Math.round((singleLine == 1 ? w - width : size - width) / 2.0f);

								// 採直排印刷
								if (text.charAt(textLen) == '-' || text.charAt(textLen) == '~' || text.charAt(textLen) == '—'
										|| text.charAt(textLen) == '～' || text.charAt(textLen) == ' ') // 轉向顯示半形
								{
									float shift = 0;

									// key-in 特殊標點符號轉向
									if (font.equals("SetoFont")) {
										if (text.charAt(textLen) == '-') {
											shift = (size - width) * (0.35f);
										} else if (text.charAt(textLen) == '~') {
											shift = (size - width) * (-0.40f);
										} else if (text.charAt(textLen) == '—') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.35f);
										} else if (text.charAt(textLen) == '～') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.20f);
										}
									} else {
										if (text.charAt(textLen) == '-') {
											shift = (size - width) * (0.30f);
										} else if (text.charAt(textLen) == '~') {
											shift = (size - width) * (0.45f);
										} else if (text.charAt(textLen) == '—') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.20f);
										} else if (text.charAt(textLen) == '～') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.15f);
										}
									}

									// Text single line
									if (singleLine == 1) {
										xx = textOffsetX + Math.round((w - size) / 2.0f) + shift;
									} else {
										xx = textOffsetX + shift;
									}

									// save and restore keep the rotation limited to this one
									// glyph.
									mCanvas.save();
									mCanvas.rotate(90, xx, textOffsetY);
									mCanvas.drawText(displayChar, xx, textOffsetY, mPaint);
									mCanvas.restore();
								} else {
									mCanvas.drawText(displayChar, xx, textOffsetY, mPaint);
								}
							}

							textOffsetY = textOffsetY + gapY;
						}
					}
				}
			}
		}

		// Masks that allow auto adjusting the text position
		boolean autoAdjustText(String image) {

			boolean autoAdjust = false;
			// Names must match exactly.
			if (image.equals("1800x1200_mask_port_0.png") ||
				image.equals("1800x1200_mask_land_0.png") ||
				image.equals("valreto_1800_mask_70.png") ||
				image.equals("valreto_1800_mask_71.png") ||
				image.equals("valreto_1800_mask_72.png") ||
				image.equals("valreto_1800_mask_73.png") ||
				image.equals("valreto_1800_mask_74.png") ||
				image.equals("valreto_1800_mask_75.png") ||
				image.equals("1800x1200_mask_land_full.png") || image.equals("1800x1200_mask_port_full.png")) {
				autoAdjust = true;
			}
			return autoAdjust;
		}

		// 判斷是否 EASCII
		boolean isEASCII(String str) {
			// Matches only characters U+0000 to U+00FE; an empty string matches.
			return str.matches("^[\0-\u00fe]*$");
		}

		void drawPreview() {

			// Draw background for preview
			pCanvas.drawARGB(0xFF, 0xF3, 0xF3, 0xF3);

			if (canvasBitmap != null) {
				if (!canvasBitmap.isRecycled()) {
					pCanvas.drawBitmap(canvasBitmap, rectBorderClip, rectPreviewClip, mPaint);
				}
			}

			// for second outline border
			if (outlineBitmap != null) {
				if (!outlineBitmap.isRecycled()) {
					pCanvas.drawBitmap(outlineBitmap, rectPreview, rectPreview, mPaint);
				}
			}

			// Draw trim
			if (drawTrimLine) {
				// Trim lines appear only on sides with a nonzero clip, on every side when all
				// clips round to 0, or always for book6.
				float total = frameItem.layout.clip[0] + frameItem.layout.clip[1] + frameItem.layout.clip[2] + frameItem.layout.clip[3];
				total = Math.round(total);

				boolean skipTrim = false;
				for (int i = 0; i < 4; i++) {

					// customized layout
					if (productName.equals("note1")) {
						switch (curFrameOrder) {
						case 0:
						case 3:
							skipTrim = i == 0 || i == 1;
							break;
						case 1:
							skipTrim = i == 0;
							break;
						case 2:
							skipTrim = i == 1;
							break;
						}
					}

					// 過濾裁切值非 0 輸出
					if ((frameItem.layout.clip[i] > 0 || total == 0 || productName.equals("book6")) && !skipTrim) {
						// rectTrim holds vertical-line x values in 0–1, horizontal-line y values
						// in 2–3, the x span in 4–5 and the y span in 6–7.
						if (i < 2) {

							// 垂直 (直式 | 橫式)
							pCanvas.drawLine(rectTrim[i], rectTrim[6], rectTrim[i], rectTrim[7], tPaint);
						} else {

							// 水平 _
							pCanvas.drawLine(rectTrim[4], rectTrim[i], rectTrim[5], rectTrim[i], tPaint);
						}
					}
				}
			}
		}

		// Create upload image
		long createUploadImage() {

			// For example, curFrameOrder 7 gives "007.jpg", or "c007.jpg" when uploadC is set.
			String filename = String.format(uploadC ? "c%03d.jpg" : "%03d.jpg", curFrameOrder);
			File dir = new File(AppInfo.appPath + "/upload");
			File file = new File(AppInfo.appPath + "/upload/" + filename);
			boolean status = true;
			if (!dir.exists()) {
				status = dir.mkdirs();
			}

			if (status) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					FileOutputStream fos = new FileOutputStream(file);
					LibJPEG.compress(canvasBitmap, jpegIQ, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns 0 if the file was never created.
			return file.length();
		}

		void freeCanvas() {
			freeCanvasBitmap();
			freePreviewBitmap();
			freeBufferBitmap();
			freeBorderBitmap();
			freeAddOnBitmap();
			freeImageBitmap();
			freeRotateBitmap();
			freeOutlineBitmap();
			// Requests a collection after all bitmaps are released.
			System.gc();
		}
	}

	public boolean upload, uploadC;
	FrameModels.FrameModel frameItem;
	boolean drawTrimLine;
	int uploadFrameOrder;
	int curFrameOrder;
	FrameModels frameList;
	CanvasView mCanvas;
	String productName;

}
