package com.synolio.ezFileManager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that writes its content description over its image, so that a placeholder image
 * still says what the button does. The word shows and hides with the button.
 */
public class WordImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String word = String.valueOf(getContentDescription());
        float density = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(12 * density);
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        if (paint.measureText(word) > room) {
            paint.setTextSize(paint.getTextSize() * room / paint.measureText(word));
        }
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        // A dark outline under white letters keeps the word readable on any image colour.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.BLACK);
        canvas.drawText(word, getWidth() / 2f, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(word, getWidth() / 2f, y, paint);
    }
}
