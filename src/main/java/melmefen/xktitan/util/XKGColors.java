/*
 * Picks a color for a fraction per along evenly spaced color stops, blending the two stops around
 * it.
 */
package melmefen.xktitan.util;

import android.graphics.Color;

public class XKGColors {

	
	public static int[] getInterpolatedColorByRadius(int[] colors,float per) {
	
		float coef = 0.01f;
		int arrSize = colors.length;
		int arrIndex = -1;
		
		// Finds the first stop at or past per; with stops at 0, 0.5 and 1, per 0.3 gives index 1.
		// Per above 1 finds none and the input array comes back whole.
		for (int i = 0; i < arrSize; i++) {
			if(per <= ((float) i / (arrSize - 1))) {
				arrIndex = i;
				break;
			}
		}
		
		int[] colors_t = colors;
		
		if(arrIndex != -1) {
			
			if(arrIndex == 0) {
				if(per <= coef) {
					colors_t = new int[] { colors[arrIndex] };
				}else {
					float per_t = per * 1.0f / (1.0f / arrSize - 1.0f);
					colors_t = new int[] { blendColors(colors[0], colors[1], per_t) };
				}
				
			} else if(arrIndex == (arrSize - 1)) {
				
				if(per >= (1 - coef)) {
					colors_t = new int[] { colors[arrIndex] };
				} else {
					 colors_t = new int[] { blendColors(colors[arrIndex], colors[arrIndex - 1], 
							 						getPer(per, arrIndex, arrSize)) };
				}
				
			} else {
				
				if((per <= (((float) arrIndex / (arrSize - 1)) + coef))
						&& per >= (((float) arrIndex / (arrSize - 1)) - coef)
						) {
					
					colors_t = new int[] { colors[arrIndex] };
					
				} else {
					 // For per 0.3 with three stops, getPer gives 0.6, so colors[1] weighs 0.6 and
					 // colors[0] 0.4.
					 colors_t = new int[] { blendColors(colors[arrIndex], colors[arrIndex - 1], 
													getPer(per, arrIndex, arrSize)) };
				}
			}
		}
		
		return colors_t;
	}
	
	public static float getPer(float per,int index,int arrSize) {
		
		float per_t = 0.0f;
		
		// Position within the segment from stop index-1, as (per - (index-1)/(n-1)) * (n-1).
		float baseline = (float) (index - 1) / (arrSize - 1);
		float perBase = (per - baseline) * (1 / (1 / (float) (arrSize - 1)));
		per_t = perBase;
		
		return per_t;
	}
	
	/**
	 * Ratio weights color1; channels are truncated and alpha is dropped, so the result is opaque.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
	    final float inverseRation = 1f - ratio;
	    float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
	    float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
	    float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
	    return Color.rgb((int) r, (int) g, (int) b);
	}
	
}
