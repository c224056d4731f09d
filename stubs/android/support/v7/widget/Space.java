/*
 * Stand-in for the support library's android.support.v7.widget.Space, which no served version
 * has: a view that draws nothing and only takes the room its layout params ask for.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class Space extends View {

    public Space(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(sizeFor(getSuggestedMinimumWidth(), widthMeasureSpec),
                sizeFor(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private static int sizeFor(int size, int measureSpec) {
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return Math.min(size, specSize);
            default:
                return size;
        }
    }
}
