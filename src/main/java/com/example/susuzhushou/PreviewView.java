/*
 * Draws one reticle shape at the centre of the view, picked by an integer style from 0 to 24; any
 * other value falls back to a plain cross. Callers pass all five drawing parameters at once to
 * update. It stores them in fields, copies colour, alpha and stroke width into the one shared
 * Paint, and asks for a redraw. onDraw then reads style and size from the fields and everything
 * else from the Paint. Until update is first called, the default colour, alpha and stroke width in
 * the fields are not applied to the Paint.
 */
package com.example.susuzhushou;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PreviewView extends View {
    private Paint paint;

    // 默认预览参数
    private int style = 0;
    private int color = 0xFF00FF00; // 绿色
    private int alpha = 178;        // 70% 不透明度
    private float stroke = 3f;      // 线条粗细
    private int size = 80;          // 准星大小

    public PreviewView(Context context) {
        super(context);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With stroke style, circles and rectangles are drawn as outlines, not filled. The round
        // cap also makes each drawPoint a round dot as wide as the stroke.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Values are stored without checks and take effect on the next frame. A style outside 0 to 24
     * draws the default cross, and size is the arm length or radius in pixels.
     */
    public void update(int style, int color, int alpha, float stroke, int size) {
        this.style = style;
        this.color = color;
        this.alpha = alpha;
        this.stroke = stroke;
        this.size = size;

        // setColor also sets alpha from the colour's top byte, so setAlpha must come after it or
        // the separate alpha argument would be overwritten.
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(stroke);
        invalidate(); // 触发重新绘制
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre, half and quarter all use integer division. With size 81, half is 40 and
        // quarter is 20, so shapes built from them come out slightly smaller than exact fractions.
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        int half = size / 2;
        int quarter = size / 4;

        // Most shapes treat size as the distance from the centre, so a cross spans 2 * size. With
        // size 80, the cross in case 0 is 160 pixels across.
        switch (style) {
            case 0: // 十字
                canvas.drawLine(cx, cy - size, cx, cy + size, paint);
                canvas.drawLine(cx - size, cy, cx + size, cy, paint);
                break;
            case 1: // 圆点
                canvas.drawCircle(cx, cy, quarter, paint);
                break;
            case 2: // 加点
                canvas.drawCircle(cx, cy, quarter, paint);
                canvas.drawLine(cx, cy - size, cx, cy + size, paint);
                canvas.drawLine(cx - size, cy, cx + size, cy, paint);
                break;
            case 3: // 倒T形
                canvas.drawLine(cx - size, cy, cx + size, cy, paint);
                canvas.drawLine(cx, cy, cx, cy - size, paint);
                break;
            case 4: // 尖角
                // Only the two sides are drawn. With size 80 they run from (cx-40, cy+20) up to
                // the apex (cx, cy-40) and back down, and the base is left open, unlike case 15.
                float tri = quarter + cy;
                canvas.drawLine(cx - half, tri, cx, cy - half, paint);
                canvas.drawLine(cx, cy - half, cx + half, tri, paint);
                break;
            case 5: // 方形
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
                break;
            case 6: // 圆形
                canvas.drawCircle(cx, cy, size, paint);
                break;
            case 7: // 细线十字
                // The Paint is shared across frames, so the width is restored right after drawing.
                // Without that, every later style would keep the 1-pixel width until update runs
                // again.
                paint.setStrokeWidth(1);
                canvas.drawLine(cx, cy - size, cx, cy + size, paint);
                canvas.drawLine(cx - size, cy, cx + size, cy, paint);
                paint.setStrokeWidth(stroke);
                break;
            case 8: // 虚线
                // Dots are placed every 10 pixels from -size to size. With size 80 that gives 17
                // dots per axis, and the centre dot is drawn twice.
                for (int i = -size; i <= size; i += 10) {
                    canvas.drawPoint(cx, cy + i, paint);
                    canvas.drawPoint(cx + i, cy, paint);
                }
                break;
            case 9: // 双环
                canvas.drawCircle(cx, cy, size, paint);
                canvas.drawCircle(cx, cy, half, paint);
                canvas.drawLine(cx, cy - size, cx, cy + size, paint);
                canvas.drawLine(cx - size, cy, cx + size, cy, paint);
                break;
            case 10: // 中心留空的十字
                // This is a float quarter, unlike the integer quarter, so the gap keeps fractions:
                // size 82 gives 20.5 here but 20 for quarter.
                float gap = size / 4f;
                canvas.drawLine(cx, cy - size, cx, cy - gap, paint);
                canvas.drawLine(cx, cy + gap, cx, cy + size, paint);
                canvas.drawLine(cx - size, cy, cx - gap, cy, paint);
                canvas.drawLine(cx + gap, cy, cx + size, cy, paint);
                break;
            case 11: // X形准星
                canvas.drawLine(cx - size, cy - size, cx + size, cy + size, paint);
                canvas.drawLine(cx - size, cy + size, cx + size, cy - size, paint);
                break;
            case 12: // 圆形
                canvas.drawCircle(cx, cy, size, paint);
                break;
            case 13: // 双圆
                canvas.drawCircle(cx, cy, size, paint);
                canvas.drawCircle(cx, cy, half, paint);
                break;
            case 14: // 圆环加刻度
                canvas.drawCircle(cx, cy, size, paint); // 外环
                // Each tick is 20 pixels long and centred where the ring crosses an axis.
                canvas.drawLine(cx, cy - size - 10, cx, cy - size + 10, paint); // 上
                canvas.drawLine(cx, cy + size - 10, cx, cy + size + 10, paint); // 下
                canvas.drawLine(cx - size - 10, cy, cx - size + 10, cy, paint); // 左
                canvas.drawLine(cx + size - 10, cy, cx + size + 10, cy, paint); // 右
                break;
            case 15: // 三角形
                canvas.drawLine(cx - half, cy + quarter, cx, cy - half, paint); // 左
                canvas.drawLine(cx, cy - half, cx + half, cy + quarter, paint); // 右
                canvas.drawLine(cx + half, cy + quarter, cx - half, cy + quarter, paint); // 底
                break;
            case 16: // 倒三角
                canvas.drawLine(cx - half, cy - quarter, cx, cy + half, paint); // 左下
                canvas.drawLine(cx, cy + half, cx + half, cy - quarter, paint); // 右下
                canvas.drawLine(cx + half, cy - quarter, cx - half, cy - quarter, paint); // 顶

                break;
            case 17://菱形
                canvas.drawLine(cx, cy - size, cx + size, cy, paint); // 右
                canvas.drawLine(cx + size, cy, cx, cy + size, paint); // 下
                canvas.drawLine(cx, cy + size, cx - size, cy, paint); // 左
                canvas.drawLine(cx - size, cy, cx, cy - size, paint); // 上
                break;
            case 18: // 间隙十字
                canvas.drawLine(cx, cy - size, cx, cy - half, paint); // 上
                canvas.drawLine(cx, cy + half, cx, cy + size, paint); // 下
                canvas.drawLine(cx - size, cy, cx - half, cy, paint); // 左
                canvas.drawLine(cx + half, cy, cx + size, cy, paint); // 右
                break;
            case 19: // 四点
                // The dot radius is fixed at 3 pixels and does not scale with size.
                canvas.drawCircle(cx, cy - half, 3, paint);   // 上点
                canvas.drawCircle(cx, cy + half, 3, paint);   // 下点
                canvas.drawCircle(cx - half, cy, 3, paint);   // 左点
                canvas.drawCircle(cx + half, cy, 3, paint);   // 右点
                break;
            case 20://刻度
                // Ticks are placed every 20 pixels. The i != 0 check skips the centre, which the
                // loop only reaches when size is a multiple of 20. With size 80 that leaves 8
                // ticks per axis.
                for (int i = -size; i <= size; i += 20) {
                    if (i != 0) {
                        canvas.drawLine(cx - 5, cy + i, cx + 5, cy + i, paint); // 水平刻度
                        canvas.drawLine(cx + i, cy - 5, cx + i, cy + 5, paint); // 垂直刻度
                    }
                }
                break;
            case 21: // 向上箭头
                // The shaft runs from the tip at cy - size down to cy + half. Each barb runs back
                // from the tip to a quarter of size on either side, at height cy - half.
                canvas.drawLine(cx, cy - size, cx, cy + half, paint); // 主干
                canvas.drawLine(cx, cy - size, cx - quarter, cy - half, paint); // 左箭头
                canvas.drawLine(cx, cy - size, cx + quarter, cy - half, paint); // 右箭头
                break;

            case 22: // 向下箭头
                canvas.drawLine(cx, cy + size, cx, cy - half, paint); // 主干
                canvas.drawLine(cx, cy + size, cx - quarter, cy + half, paint); // 左箭头
                canvas.drawLine(cx, cy + size, cx + quarter, cy + half, paint); // 右箭头
                break;
            case 23: // 田字
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint); // 外框
                canvas.drawLine(cx, cy - half, cx, cy + half, paint); // 竖
                canvas.drawLine(cx - half, cy, cx + half, cy, paint); // 横
                break;
            case 24: // 圆形放射
                canvas.drawCircle(cx, cy, size, paint); // 外环
                canvas.drawCircle(cx, cy, half, paint); // 内环
                // There are eight spokes, one every 45 degrees, each reaching the outer ring.
                // Canvas y grows downward, so angle 90 points straight down.
                for (int angle = 0; angle < 360; angle += 45) {
                    double rad = Math.toRadians(angle);
                    float x2 = cx + (float) (size * Math.cos(rad));
                    float y2 = cy + (float) (size * Math.sin(rad));
                    canvas.drawLine(cx, cy, x2, y2, paint);
                }
                break;
            default:
                // Any style not matched above, including negative values, falls back to the same
                // full cross as case 0.
                canvas.drawLine(cx, cy - size, cx, cy + size, paint);
                canvas.drawLine(cx - size, cy, cx + size, cy, paint);
                break;
        }
    }
}
