/*
 * Renders a raw SVG resource into a Bitmap of a given size, drawing only filled path shapes.
 * parseSvg reads the XML into an SvgImage holding the root's declared size and fill plus one
 * SvgPath per drawn path element. render then picks the bitmap format from that image, and
 * drawPaths scales each path from the declared size to the target and fills it.
 */
package com.sylalor.colornote.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

import com.sylalor.colornote.compat.PlatformCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SvgDecoder {
	/**
	 * Returns null instead of an empty bitmap when no path survived parsing; parse errors
	 * propagate to the caller.
	 */
	public static Bitmap render(Resources res, int rawId, int width, int height) throws IOException, XmlPullParserException {
		SvgImage svg = parseSvg(res, rawId);
		if (svg.paths.size() == 0) {
			return null;
		}

		Bitmap bitmap;
		// If only black fills were seen, ALPHA_8 keeps just the shapes' coverage and drops colour;
		// any non-black fill needs ARGB_8888.
		if (svg.hasFill) {
			bitmap = PlatformCompat.createBitmap(res.getDisplayMetrics(), width, height, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = PlatformCompat.createBitmap(res.getDisplayMetrics(), width, height, Bitmap.Config.ALPHA_8);
		}
		Canvas canvas = new Canvas(bitmap);
		drawPaths(canvas, svg, width, height);
		return bitmap;
	}

	private static void drawPaths(Canvas canvas, SvgImage svg, int width, int height) {
		// Each axis scales separately, so a differing aspect ratio stretches the drawing: a 24x24
		// image drawn at 48x96 gets factors 2 and 4.
		float scaleWidth = ((float)width)/svg.width;
        float scaleHeight = ((float)height)/svg.height;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		for (SvgPath p : svg.paths) {
			Path path = PathParser.createPathFromPathData(p.pathData);
			paint.setColor(p.fillColor);
			// The parsed path is copied through this matrix into a fresh Path; the Paint is
			// shared, and only its colour changes per path.
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Path scaled = new Path();
			scaled.addPath(path, matrix);
			canvas.drawPath(scaled, paint);
		}
	}

	private static SvgImage parseSvg(Resources res, int rawId) throws IOException, XmlPullParserException {
	  	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(res.openRawResource(rawId), null);

        // skip to the first start tag
		int type;
		do {
			type = xpp.next();
		} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}

		SvgImage svg = new SvgImage();

		// traverse downwards
		int eventType = xpp.getEventType();
        // Every start tag at any depth is visited, so paths inside groups are found, but only svg
        // and path attributes are read; a group's fill or transform is ignored.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if ("svg".equals(name)) {
                	AttributeReader r = new AttributeReader(xpp);
    				// Sizes must be plain integers, since a value like 24px makes Integer.parseInt
    				// throw; a missing one keeps the previous value, 0 at first.
    				svg.width = r.getInt("width", svg.width);
    				svg.height = r.getInt("height", svg.height);
    				String fillValue = r.getString("fill");
    				if (fillValue != null) {
    					svg.fillColor = Color.parseColor(fillValue);
    					// An explicit black fill leaves hasFill false, so all-black drawings still
    					// get ALPHA_8.
    					if (svg.fillColor != Color.BLACK) {
    						svg.hasFill = true;
    					}
    				} else {
    					// default value
    					svg.fillColor = Color.BLACK;
    				}
                } else if ("path".equals(name)) {
                	AttributeReader r = new AttributeReader(xpp);
                	// A path without a fill takes the root's colour as read so far, which needs
                	// the svg element to come before its paths.
                	int fillColor = svg.fillColor;
                	String fillValue = r.getString("fill");
                	// fill="none" drops the path instead of drawing it in the inherited colour.
                	if (!"none".equals(fillValue)) {
    					// Missing d leaves pathData null, which reaches PathParser unchecked.
    					String pathData = r.getString("d");
        				if (fillValue != null) {
        					fillColor = Color.parseColor(fillValue);
    						if (fillColor != Color.BLACK) {
    							svg.hasFill = true;
    						}
    					}

        				SvgPath path = new SvgPath(pathData, fillColor);
        				svg.addPath(path);
                	}
                }
            }
            eventType = xpp.next();
        }
        return svg;
	}

	/**
	 * Copies the current start tag's attributes into a map keyed by name, so it must be built
	 * while the parser is on that tag.
	 */
	static class AttributeReader {
		Map<String, String> attributes;

		public AttributeReader(XmlPullParser xpp) {
			attributes = readAttributes(xpp);
		}

		Map<String, String> readAttributes(XmlPullParser xpp) {
			Map<String, String> attributes = null;
			int count = xpp.getAttributeCount();
			if (count != -1) {
				attributes = new HashMap<String, String>(count);
				for (int i = 0; i < count; i++) {
					attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
				}
			}
			return attributes;
		}
		int getInt(String key, int defaultValue) {
			if (attributes.containsKey(key)) {
				return Integer.parseInt(attributes.get(key));
			} else {
				return defaultValue;
			}
		}
		String getString(String key) {
			return attributes.get(key);
		}
	}

	static class SvgPath {
		String pathData;
		int fillColor;

		SvgPath(String pathData, int fillColor) {
			this.pathData = pathData;
			this.fillColor = fillColor;
		}
	}
	static class SvgImage {
		int width, height;
		int fillColor = Color.BLACK;
		List<SvgPath> paths = new ArrayList<SvgPath>();
		boolean hasFill = false;

		void addPath(SvgPath path) {
			paths.add(path);
		}
	}
}
