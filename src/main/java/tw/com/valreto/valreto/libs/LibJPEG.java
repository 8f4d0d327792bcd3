/*
 * Converts Android bitmaps to JPEG by first turning RGB pixels into YCbCr bytes and then handing
 * an NV21 buffer to YuvImage for encoding. A static lookup table, filled once at class load, holds
 * every per-channel coefficient product in 16-bit fixed point, so each output sample costs three
 * lookups, an add and a shift. compress and compressNoRecycle trim odd dimensions to even, get the
 * buffer from the native rgbYccConvert and write the JPEG to the given stream. The two Java
 * converters fill NV21 and YUY2 layouts from the same table.
 */
package tw.com.valreto.valreto.libs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.FileOutputStream;

public class LibJPEG {
	
	private static final int CENTERJSAMPLE = 128;
	private static final int JSAMPLE_SIZE = 256;
	private static final int SCALEBITS = 16;
	
	private static final int CBCR_OFFSET = CENTERJSAMPLE << SCALEBITS; 
	/**
	 * Added before the final shift so results round to the nearest value instead of truncating.
	 */
	private static final int ONE_HALF = 1 << (SCALEBITS - 1); 
	private static final int R_Y_OFFSET = 0*JSAMPLE_SIZE;
	private static final int G_Y_OFFSET = 1*JSAMPLE_SIZE;
	private static final int B_Y_OFFSET = 2*JSAMPLE_SIZE;
	private static final int R_CB_OFFSET = 3*JSAMPLE_SIZE;
	private static final int G_CB_OFFSET = 4*JSAMPLE_SIZE;
	private static final int B_CB_OFFSET = 5*JSAMPLE_SIZE;
	private static final int R_CR_OFFSET = 6*JSAMPLE_SIZE;
	private static final int G_CR_OFFSET = 7*JSAMPLE_SIZE;
	private static final int B_CR_OFFSET = 8*JSAMPLE_SIZE;
	private static final int TABLE_SIZE = 9*JSAMPLE_SIZE; 
	
	/**
	 * Holds nine 256-entry slices, one per output and input channel pair, at the *_OFFSET
	 * positions; the rounding and 128 chroma bias sit in one slice per output, so no extra add is
	 * needed per pixel.
	 */
	private static final int[] rgb_ycc_tab = new int[TABLE_SIZE];


	
	static{
		for (int i = 0; i <= JSAMPLE_SIZE-1; i++) {
			// The Y coefficients come to 19595, 38470 and 7471, which sum to 65536, so white
			// (255,255,255) gives (65536*255 + 32768) >> 16 = 255.
			rgb_ycc_tab[i+R_Y_OFFSET] = FIX(0.299) * i;
			rgb_ycc_tab[i+G_Y_OFFSET] = FIX(0.587) * i;
			rgb_ycc_tab[i+B_Y_OFFSET] = FIX(0.114) * i + ONE_HALF;
			rgb_ycc_tab[i+R_CB_OFFSET]= (-FIX(0.168735892)) * i;
			rgb_ycc_tab[i+G_CB_OFFSET]= (-FIX(0.331264108)) * i;
			// With ONE_HALF-1, full blue gives 32768*255 + 8388608 + 32767 = 16777215, and
			// 16777215 >> 16 = 255; ONE_HALF would reach 256. For grey the chroma terms cancel,
			// leaving 128.
			rgb_ycc_tab[i+B_CB_OFFSET]= (FIX(0.5))          * i + CBCR_OFFSET + ONE_HALF-1;
			rgb_ycc_tab[i+R_CR_OFFSET]= (FIX(0.5))          * i + CBCR_OFFSET + ONE_HALF-1;
			rgb_ycc_tab[i+G_CR_OFFSET]= (-FIX(0.418687589)) * i;
			rgb_ycc_tab[i+B_CR_OFFSET]= (-FIX(0.081312411)) * i;
		}
	}
	
	/**
	 * Its result is handed to YuvImage as NV21, so it must hold at least w*h*3/2 bytes.
	 */
	static native byte[] rgbYccConvert(Bitmap bmp, int w, int h);
	/**
	 * Fills ycc in NV21 order: w*h luma bytes, then interleaved Cr,Cb pairs taken from the
	 * top-left pixel of each 2x2 block, so ycc needs w*h*3/2 bytes and w should be even.
	 */
	static void rgb_ycc_convert ( Bitmap bmp, int w, int h, byte[] ycc )
	{
		final int[] tab = rgb_ycc_tab;

		int[] col = new int[w];

		int y_i = 0;		
		int cbcr_i = w*h;
		int pass = 0;

		for ( int y_idx = 0; y_idx <h; y_idx++ ) {
			bmp.getPixels(col, 0, w, 0, y_idx, w, 1);
			int p_index = 0;
			for ( int x_idx = 0; x_idx <w; x_idx++ ) {
				// The alpha byte of each ARGB int is ignored.
				int red = (col[p_index] & 0x00FF0000)>>16;
				int grn = (col[p_index] & 0x0000FF00)>>8;
				int blu = col[p_index] & 0x000000FF;
				ycc[y_i++] = (byte)((tab[red+R_Y_OFFSET] + tab[grn+G_Y_OFFSET]+ tab[blu+B_Y_OFFSET])>>16);
				// pass counts pixels across all rows, so it matches the x_idx parity only when w
				// is even.
				if(y_idx%2==0 && pass%2==0){
					ycc[cbcr_i++] =(byte) ((tab[red+R_CR_OFFSET] + tab[grn+G_CR_OFFSET] + tab[blu+B_CR_OFFSET]) >> 16);
					ycc[cbcr_i++] =(byte) ((tab[red+R_CB_OFFSET] + tab[grn+G_CB_OFFSET] + tab[blu+B_CB_OFFSET]) >> 16);
				}
				pass++;
				p_index++;
			}
		}
		return;
	}
	/**
	 * Writes 2 bytes per pixel in Y Cb Y Cr order, so ycc needs 2*w*h bytes; each pair's first
	 * pixel supplies Cb and its second supplies Cr, with no averaging.
	 */
	static void rgb_yuy2_convert(Bitmap bmp, int w, int h, byte[] ycc)
	{
		final int[] tab = rgb_ycc_tab;

		int[] col = new int[w];

		int y_i = 0;
		int job = 0;

		for (int y_idx = 0; y_idx < h; y_idx++) {
			bmp.getPixels(col, 0, w, 0, y_idx, w, 1);
			int p_index = 0;
			for (int x_idx = 0; x_idx < w; x_idx++) {
				int red = (col[p_index] & 0x00FF0000) >> 16;
				int grn = (col[p_index] & 0x0000FF00) >> 8;
				int blu = col[p_index] & 0x000000FF;
				
				// chroma slot is chosen by output position: Y Cb Y Cr
				job = y_i % 4;
				ycc[y_i++] = (byte) ((tab[red + R_Y_OFFSET]
						+ tab[grn + G_Y_OFFSET] + tab[blu + B_Y_OFFSET]) >> 16);
				
				if(job==0){					
					ycc[y_i++] = (byte) ((tab[red + R_CB_OFFSET] + tab[grn
							+ G_CB_OFFSET] + tab[blu + B_CB_OFFSET]) >> 16);
				}else if(job==2){
					ycc[y_i++] = (byte) ((tab[red + R_CR_OFFSET] + tab[grn
							+ G_CR_OFFSET] + tab[blu + B_CR_OFFSET]) >> 16);
				}
				p_index++;
			}
		}
		return;
	}
	
	/**
	 * Scales to 16.16 fixed point with rounding, e.g. FIX(0.5) = 32768.
	 */
	private static int FIX(double x){
		return (int) ((x)*(1L<<SCALEBITS) + 0.5);
	}
	/**
	 * Returns {1 if the encoder succeeded else 0, encoded width, encoded height}; a null bitmap,
	 * or one that trims to zero width or height, yields success 0 and writes nothing.
	 */
	public static int[] compress(Bitmap bmp,int quality,FileOutputStream fileoutputstream) {
		int width = 0;
		int height= 0;
		if(bmp == null){
			width =0;
			height=0;
		}else{
			width = bmp.getWidth();
			height = bmp.getHeight();
		}
		// NV21 shares one chroma pair per 2x2 block, so a 5x3 bitmap is encoded as 4x2, dropping
		// its last column and row.
		if (width%2!=0)width--;
		if(height%2!=0)height--;
		int[] retVal = {0,width,height};
		if(width>0 && height>0){
			byte[] ycc_bytes = rgbYccConvert(bmp,width,height);
			// The bitmap is recycled once its pixels are converted, so callers must not use it
			// after compress returns.
			if(bmp!=null && !bmp.isRecycled()){
				bmp.recycle();
			}
			YuvImage yuvImage = new YuvImage(ycc_bytes, ImageFormat.NV21, width, height, null);
			retVal[0] = (yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, fileoutputstream)) ?1:0; 
		}else{
			retVal[0] = 0;
		}
		return retVal;
	}
	/**
	 * Runs the same conversion as compress but leaves the bitmap usable and discards the encoder
	 * result; bmp must be non-null.
	 */
	public static void compressNoRecycle(Bitmap bmp,int quality,FileOutputStream fileoutputstream) {
		int width = bmp.getWidth();
		int height= bmp.getHeight();
		if (width%2!=0)width--;
		if(height%2!=0)height--;
		byte[] ycc_bytes = rgbYccConvert(bmp,width,height);
		YuvImage yuvImage = new YuvImage(ycc_bytes, ImageFormat.NV21, width, height, null);
		yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, fileoutputstream);
	}
}
