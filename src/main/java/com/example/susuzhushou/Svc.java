package com.example.susuzhushou;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class Svc extends Service {
    private SharedPreferences sp;
    private ReticleView reticleView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private Handler handler;
    private float breathPhase = 0;
    private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

    // 屏幕尺寸相关
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int realScreenWidth = 0; // 实际屏幕宽度
    private int realScreenHeight = 0; // 实际屏幕高度

    // 当前是否横屏
    private boolean isLandscape = false;

    private BroadcastReceiver updateReceiver, orientationReceiver;

    class StartupRunnable implements Runnable {
        public void run() {
            createOverlayView();
            startBreathAnimation();
        }
    }

    class BreathRunnable implements Runnable {
        public void run() {
            // At 0.03 rad per frame, one full sine cycle takes about 209 frames, about 3.4 s at 16
            // ms per frame.
            breathPhase += 0.03f;
            if (reticleView != null) {
                reticleView.updateBreath(breathPhase);
                reticleView.invalidate();
            }
            // Reposts itself indefinitely. Only handler.removeCallbacksAndMessages in onDestroy
            // ends the loop.
            handler.postDelayed(this, 16);
        }
    }

    class SettingsReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent i) {
            if (reticleView != null) {
                reticleView.loadSettings();
                reticleView.invalidate();
            }
        }
    }

    class OrientationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                Log.d("Svc", "收到屏幕方向变化广播");
                // Handled 100 ms later on the handler. The new orientation is read from the
                // display rotation, not from the intent.
                handler.postDelayed(new OrientationChangeRunnable(), 100);
            }
        }

        class OrientationChangeRunnable implements Runnable {
            public void run() {
                handleScreenOrientationChange();
            }
        }
    }

    class ReticleView extends View {
        private Paint p;
        private int color, size, style, alpha;
        private float stroke;

        public ReticleView(Context c) {
            super(c);
            init();
            loadSettings();
        }

        private void init() {
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        public void loadSettings() {
            SharedPreferences s = getContext().getSharedPreferences("reticle_config", MODE_PRIVATE);
            style = s.getInt("style", 0);
            color = s.getInt("color", 0xFF00FF00);
            size = s.getInt("size", 80);
            stroke = s.getInt("stroke", 3);
            alpha = s.getInt("alpha", 70);
            applyPaint();
        }

        public void updateBreath(float phase) {
            // ReticleView has no breathPhase field of its own, so this writes the service's field,
            // the same one BreathRunnable advances.
            breathPhase = phase;
            applyPaint();
        }

        private void applyPaint() {
            p.setColor(color);
            // Alpha is a 0–100 percentage scaled by 2.55 to 0–255, then multiplied by a breathing
            // factor between 0.7 and 1.0. With alpha 70 the paint alpha swings between about 124
            // and 178.
            int a = (int)(alpha * 2.55f * (0.7f + 0.3f * (float)Math.sin(breathPhase)));
            p.setAlpha(a);
            p.setStrokeWidth(stroke);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int x = getWidth() / 2, y = getHeight() / 2;
            // Integer halves and quarters: size 80 gives ms 40 and qs 20. Most styles draw lines
            // of half-length s, so a cross spans 2 × size.
            int s = size, ms = s / 2, qs = s / 4;

            switch (style) {
                case 0: // 经典十字线
                    c.drawLine(x, y - s, x, y + s, p);
                    c.drawLine(x - s, y, x + s, y, p);
                    break;
                case 1: // 圆点狙击
                    c.drawCircle(x, y, qs, p);
                    break;
                case 2: // 圆点十字
                    c.drawCircle(x, y, qs, p);
                    c.drawLine(x, y - s, x, y + s, p);
                    c.drawLine(x - s, y, x + s, y, p);
                    break;
                case 3: // 扇形射击
                    c.drawLine(x - s, y, x + s, y, p);
                    c.drawLine(x, y, x, y - s, p);
                    break;
                case 4: // 对勾符号
                    c.drawLine(x - ms, y + qs, x, y - ms, p);
                    c.drawLine(x, y - ms, x + ms, y + qs, p);
                    break;
                case 5: // 方框十字
                    c.drawRect(x - ms, y - ms, x + ms, y + ms, p);
                    break;
                case 6: // 大圈准星
                    c.drawCircle(x, y, s, p);
                    break;
                case 7: // 细线准星
                    // Restores the configured width so the other strokes drawn with this paint are
                    // unaffected.
                    float originalWidth = p.getStrokeWidth();
                    p.setStrokeWidth(1);
                    c.drawLine(x, y - s, x, y + s, p);
                    c.drawLine(x - s, y, x + s, y, p);
                    p.setStrokeWidth(originalWidth);
                    break;
                case 8: // 点阵准星
                    // Dots every 10 px from −s to s. With s 80 that is 17 per axis, and the centre
                    // dot is drawn twice.
                    for (int i = -s; i <= s; i += 10) {
                        c.drawPoint(x, y + i, p);
                        c.drawPoint(x + i, y, p);
                    }
                    break;
                case 9: // 双环狙击
                    c.drawCircle(x, y, s, p);
                    c.drawCircle(x, y, ms, p);
                    c.drawLine(x, y - s, x, y + s, p);
                    c.drawLine(x - s, y, x + s, y, p);
                    break;
                case 10: // X型归中
                    float offset = s / 4.0f;
                    c.drawLine(x, y - s, x, y - offset, p);
                    c.drawLine(x, y + offset, x, y + s, p);
                    c.drawLine(x - s, y, x - offset, y, p);
                    c.drawLine(x + offset, y, x + s, y, p);
                    break;
                case 11: // 交叉线
                    c.drawLine(x - s, y - s, x + s, y + s, p);
                    c.drawLine(x - s, y + s, x + s, y - s, p);
                    break;
                case 12: // 环形狙击
                    c.drawCircle(x, y, s, p);
                    break;
                case 13: // 靶心9环
                    c.drawCircle(x, y, s, p);
                    c.drawCircle(x, y, ms, p);
                    break;
                case 14: // 瞄准镜
                    c.drawCircle(x, y, s, p);
                    int ts = 20;
                    c.drawLine(x, y - s - ts/2, x, y - s + ts/2, p); // 上
                    c.drawLine(x, y + s - ts/2, x, y + s + ts/2, p); // 下
                    c.drawLine(x - s - ts/2, y, x - s + ts/2, y, p); // 左
                    c.drawLine(x + s - ts/2, y, x + s + ts/2, y, p); // 右
                    break;
                case 15: // 三角倒置
                    int startX = x - ms, endX = x + ms;
                    int topY = y - ms, bottomY = y + qs;
                    c.drawLine(startX, bottomY, x, topY, p);
                    c.drawLine(x, topY, endX, bottomY, p);
                    c.drawLine(endX, bottomY, startX, bottomY, p);
                    break;
                case 16: // 三角正置
                    int sx = x - ms, ex = x + ms;
                    int sy = y - qs, fy = y + ms;
                    c.drawLine(sx, sy, x, fy, p);
                    c.drawLine(x, fy, ex, sy, p);
                    c.drawLine(ex, sy, sx, sy, p);
                    break;
                case 17: // 钻石形
                    c.drawLine(x, y - s, x + s, y, p);
                    c.drawLine(x + s, y, x, y + s, p);
                    c.drawLine(x, y + s, x - s, y, p);
                    c.drawLine(x - s, y, x, y - s, p);
                    break;
                case 18: // 狙击镜
                    int gapSize = ms;
                    c.drawLine(x, y - s, x, y - gapSize, p);
                    c.drawLine(x, y + gapSize, x, y + s, p);
                    c.drawLine(x - s, y, x - gapSize, y, p);
                    c.drawLine(x + gapSize, y, x + s, y, p);
                    break;
                case 19: // PS风格准星
                    int dotSize = 3;
                    c.drawCircle(x, y - ms, dotSize, p);
                    c.drawCircle(x, y + ms, dotSize, p);
                    c.drawCircle(x - ms, y, dotSize, p);
                    c.drawCircle(x + ms, y, dotSize, p);
                    break;
                case 20: // 刻度准星
                    int lineLength = 5;
                    int gap = 20;
                    // Ticks every 20 px. The centre is skipped only when s is a multiple of 20,
                    // e.g. 8 ticks per axis for s 80.
                    for (int i = -s; i <= s; i += gap) {
                        if (i != 0) {
                            c.drawLine(x - lineLength, y + i, x + lineLength, y + i, p);
                            c.drawLine(x + i, y - lineLength, x + i, y + lineLength, p);
                        }
                    }
                    break;
                case 21: // 倒V十字
                    c.drawLine(x, y - s, x, y + ms, p);
                    c.drawLine(x, y - s, x - qs, y - ms, p);
                    c.drawLine(x, y - s, x + qs, y - ms, p);
                    break;
                case 22: // 正V十字
                    c.drawLine(x, y + s, x, y - ms, p);
                    c.drawLine(x, y + s, x - qs, y + ms, p);
                    c.drawLine(x, y + s, x + qs, y + ms, p);
                    break;
                case 23: // 方框圆点
                    c.drawRect(x - ms, y - ms, x + ms, y + ms, p);
                    c.drawLine(x, y - ms, x, y + ms, p);
                    c.drawLine(x - ms, y, x + ms, y, p);
                    break;
                case 24: // 雷达扫描
                    c.drawCircle(x, y, s, p);
                    c.drawCircle(x, y, ms, p);
                    // Eight rays, one every 45°, each reaching the outer circle.
                    for (int i = 0; i < 360; i += 45) {
                        double angle = Math.toRadians(i);
                        float rayEndX = x + (float)(s * Math.cos(angle));
                        float endY = y + (float)(s * Math.sin(angle));
                        c.drawLine(x, y, rayEndX, endY, p);
                    }
                    break;
                default: // 未知样式按经典十字线绘制
                    c.drawLine(x, y - s, x, y + s, p);
                    c.drawLine(x - s, y, x + s, y, p);
                    break;
            }
        }
    }

    class ReticleTouchListener implements View.OnTouchListener {
        private float initialTouchX, initialTouchY;
        private int initialX, initialY;
        private boolean isDragging = false;
        private long touchDownTime = 0;

        private static final int CLICK_MOVE_THRESHOLD = 10; // 像素
        private static final int CLICK_TIME_THRESHOLD = 200; // 毫秒

        public boolean onTouch(View v, MotionEvent e) {
            // With gravity TOP|START, params.x/y is the window's top-left in screen pixels, so
            // this centre can be compared with raw touch coordinates.
            int viewCenterX = params.x + v.getWidth() / 2;
            int viewCenterY = params.y + v.getHeight() / 2;
            float distance = (float) Math.sqrt(
                    Math.pow(e.getRawX() - viewCenterX, 2) +
                            Math.pow(e.getRawY() - viewCenterY, 2)
            );

            // Hit radius is half the size plus 20 dp, e.g. 80 / 2 + 55 = 95 px at density 2.75.
            // Moves are followed up to 1.5 times that.
            int touchRadius = sp.getInt("size", 80) / 2 + dpToPx(20);

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (distance <= touchRadius) {
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = e.getRawX();
                        initialTouchY = e.getRawY();
                        touchDownTime = System.currentTimeMillis();
                        isDragging = false;
                        return true;
                    }
                    // Returning false on DOWN outside the radius means this listener does not
                    // receive the rest of the gesture.
                    return false;

                case MotionEvent.ACTION_MOVE:
                    if (distance <= touchRadius * 1.5f) {
                        float dx = e.getRawX() - initialTouchX;
                        float dy = e.getRawY() - initialTouchY;
                        // New position is the DOWN snapshot plus total finger travel, so
                        // truncation to int does not accumulate across moves.
                        int newX = initialX + (int) dx;
                        int newY = initialY + (int) dy;

                        // 只有在移动距离超过阈值才标记为拖动
                        if (Math.abs(dx) + Math.abs(dy) > CLICK_MOVE_THRESHOLD) {
                            isDragging = true;
                        }

                        // 更新位置
                        params.x = newX;
                        params.y = newY;
                        // 边界限制
                        limitToScreenBounds(v.getWidth(), v.getHeight());
                        windowManager.updateViewLayout(v, params);
                        return true;
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                    long touchDuration = System.currentTimeMillis() - touchDownTime;

                    // Drag is checked first, so a drag held past 800 ms saves only the position.
                    // Releases between 200 and 800 ms without a drag return false.
                    if (isDragging) {
                        // 拖动结束，保存相对位置
                        saveRelativePosition();
                        Toast.makeText(Svc.this, "位置已保存", Toast.LENGTH_SHORT).show();
                        isDragging = false;
                        return true;
                    } else if (touchDuration >= 800) {
                        // 长按不动保存所有配置
                        saveAllConfig();
                        Toast.makeText(Svc.this, "所有配置已保存", Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (touchDuration < CLICK_TIME_THRESHOLD) {
                        // 短按点击
                        return true;
                    }
                    return false;

                default:
                    return false;
            }
        }
    }

    public void onCreate() {
        super.onCreate();
        sp = getSharedPreferences("reticle_config", MODE_PRIVATE);
        handler = new Handler();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        realScreenWidth = displayMetrics.widthPixels;
        realScreenHeight = displayMetrics.heightPixels;

        // 初始化方向信息
        currentOrientation = getResources().getConfiguration().orientation;
        isLandscape = (currentOrientation == Configuration.ORIENTATION_LANDSCAPE);

        // 获取实际屏幕方向
        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean isDefaultLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

        // 配置与显示旋转不一致时以显示旋转为准
        if (isLandscape != isDefaultLandscape) {
            Log.d("Svc", "方向检测不一致: Configuration=" + (isLandscape ? "横屏" : "竖屏") +
                    ", Display=" + (isDefaultLandscape ? "横屏" : "竖屏"));
            isLandscape = isDefaultLandscape;
            currentOrientation = isDefaultLandscape
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
        }

        // min/max makes the sizes follow the orientation whatever order the metrics reported, e.g.
        // 1080x2400 becomes 2400x1080 in landscape.
        if (isLandscape) {
            // 横屏时，长宽互换
            screenWidth = Math.max(realScreenWidth, realScreenHeight);
            screenHeight = Math.min(realScreenWidth, realScreenHeight);
        } else {
            // 竖屏
            screenWidth = Math.min(realScreenWidth, realScreenHeight);
            screenHeight = Math.max(realScreenWidth, realScreenHeight);
        }

        Log.d("Svc", "=== 服务启动 ===");
        Log.d("Svc", "实际屏幕尺寸: " + realScreenWidth + "x" + realScreenHeight);
        Log.d("Svc", "检测方向: " + (isLandscape ? "横屏" : "竖屏") + " (rotation=" + rotation + ")");
        Log.d("Svc", "计算后尺寸: " + screenWidth + "x" + screenHeight);

        // 注册广播接收器
        IntentFilter updateFilter = new IntentFilter("REFRESH_RETICLE");
        // An external "REFRESH_RETICLE" broadcast reloads style, colour, size, stroke and alpha
        // into the existing view. The window size is not recomputed.
        registerReceiver(updateReceiver = new SettingsReceiver(), updateFilter);

        IntentFilter orientationFilter = new IntentFilter();
        orientationFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(orientationReceiver = new OrientationReceiver(), orientationFilter);

        // The overlay is created 200 ms later. Until then reticleView and params are null, which
        // the receivers check for.
        handler.postDelayed(new StartupRunnable(), 200);
    }

    private void createOverlayView() {
        if (windowManager == null) windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        reticleView = new ReticleView(this);
        int baseSize = sp.getInt("size", 80);

        // 计算窗口大小
        int[] windowSize = calculateWindowSize(baseSize);
        int windowWidth = windowSize[0];
        int windowHeight = windowSize[1];

        Log.d("Svc", "创建悬浮窗 - 方向: " + (isLandscape ? "横屏" : "竖屏"));
        Log.d("Svc", "悬浮窗大小: " + windowWidth + "x" + windowHeight + " (baseSize=" + baseSize + ")");
        Log.d("Svc", "屏幕大小: " + screenWidth + "x" + screenHeight);

        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays. Older versions
        // use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable and not touch-modal, so key input and touches outside the window go to
        // whatever is underneath.
        params = new WindowManager.LayoutParams(
                windowWidth, windowHeight,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // The position arithmetic throughout assumes x/y are offsets from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;

        // 使用相对位置加载位置
        loadRelativePosition(windowWidth, windowHeight);

        setupTouchListener();

        try {
            // addView throws without overlay permission. The view is then left without a parent,
            // which handleScreenOrientationChange checks before updateViewLayout.
            windowManager.addView(reticleView, params);
            Log.d("Svc", "悬浮窗创建成功");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "需要悬浮窗权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 基于相对位置加载位置
     */
    private void loadRelativePosition(int windowWidth, int windowHeight) {
        // 从SharedPreferences读取相对位置
        // 使用相对位置 (0-1之间的值)
        float relativeX = sp.getFloat("relativeX", -1);
        float relativeY = sp.getFloat("relativeY", -1);
        int savedOrientation = sp.getInt("savedOrientation", -1);

        // The -1 defaults mark a position that was never saved. A stored 0.0 is a valid fraction
        // at the screen edge.
        if (relativeX >= 0 && relativeY >= 0 && savedOrientation != -1) {
            // 如果屏幕方向相同，直接使用相对位置
            if (savedOrientation == currentOrientation) {
                // Saved fractions describe the reticle centre, so half the window is subtracted to
                // get the top-left. Example: 0.5 × 1080 − 326 / 2 = 377.
                params.x = (int)(relativeX * screenWidth) - windowWidth / 2;
                params.y = (int)(relativeY * screenHeight) - windowHeight / 2;
                Log.d("Svc", "使用相对位置: (" + relativeX + ", " + relativeY + ") -> (" + params.x + ", " + params.y + ")");
            } else {
                // 方向不同，需要转换坐标
                // 从保存的方向转换到当前方向
                float convertedX, convertedY;

                // Portrait to landscape maps (x, y) to (y, 1 − x), e.g. (0.2, 0.7) becomes (0.7,
                // 0.8). The else branch is the inverse, taking (0.7, 0.8) back to (0.2, 0.7), and
                // it handles every other mismatch.
                if (savedOrientation == Configuration.ORIENTATION_PORTRAIT &&
                        currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 竖屏转横屏
                    convertedX = relativeY;
                    convertedY = 1.0f - relativeX;
                } else {
                    // 横屏转竖屏
                    convertedX = 1.0f - relativeY;
                    convertedY = relativeX;
                }

                params.x = (int)(convertedX * screenWidth) - windowWidth / 2;
                params.y = (int)(convertedY * screenHeight) - windowHeight / 2;

                Log.d("Svc", "方向转换: (" + relativeX + ", " + relativeY + ") -> (" +
                        convertedX + ", " + convertedY + ") -> (" + params.x + ", " + params.y + ")");
            }
        } else {
            // 首次使用，设置默认位置为屏幕中心
            params.x = screenWidth / 2 - windowWidth / 2;
            params.y = screenHeight / 2 - windowHeight / 2;
            Log.d("Svc", "使用默认居中位置: (" + params.x + ", " + params.y + ")");
        }

        // 确保位置在屏幕内
        limitToScreenBounds(windowWidth, windowHeight);
    }

    /**
     * 保存相对位置
     */
    private void saveRelativePosition() {
        // 计算准星中心的坐标
        int centerX = params.x + reticleView.getWidth() / 2;
        int centerY = params.y + reticleView.getHeight() / 2;

        // 转换为相对位置 (0-1之间)
        float relativeX = (float)centerX / screenWidth;
        float relativeY = (float)centerY / screenHeight;

        sp.edit()
                .putFloat("relativeX", relativeX)
                .putFloat("relativeY", relativeY)
                .putInt("savedOrientation", currentOrientation)
                .apply();

        Log.d("Svc", "保存相对位置: (" + relativeX + ", " + relativeY + ") 方向: " + currentOrientation);
    }

    /**
     * 计算窗口大小
     */
    private int[] calculateWindowSize(int baseSize) {
        int strokeWidth = sp.getInt("stroke", 3);

        // 准星实际大小（静态）
        int reticleSize = baseSize * 2 + strokeWidth * 2;

        // 窗口为准星大小加上边距
        int padding = dpToPx(40); // 40dp的边距
        int windowSize = reticleSize + padding * 2;

        Log.d("Svc", "窗口大小计算: 准星=" + reticleSize + ", 窗口=" + windowSize + "x" + windowSize);

        return new int[]{windowSize, windowSize};
    }

    /**
     * 判断是否为平板（对角线不小于7英寸）
     */
    private boolean isTablet() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels divided by dpi give inches. For example, 1080 / 420 and 2400 / 420 give a
        // diagonal of about 6.3, which is below the 7-inch threshold.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        boolean tablet = diagonalInches >= 7.0;
        Log.d("Svc", "平板检测: 对角线=" + diagonalInches + "英寸, 是平板=" + tablet);
        return tablet;
    }

    /**
     * 方向变化处理
     */
    private void handleScreenOrientationChange() {
        // 获取当前屏幕方向
        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean newIsLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        int newOrientation = newIsLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        Log.d("Svc", "=== 处理方向变化 ===");
        Log.d("Svc", "原方向: " + (isLandscape ? "横屏" : "竖屏") +
                ", 新方向: " + (newIsLandscape ? "横屏" : "竖屏"));
        Log.d("Svc", "原旋转: " + currentOrientation +
                ", 新旋转: " + rotation);

        // 如果方向有变化，需要更新
        if (newIsLandscape != isLandscape) {
            Log.d("Svc", "方向已改变，更新悬浮窗");

            // 保存新的方向
            isLandscape = newIsLandscape;
            currentOrientation = newOrientation;

            // 交换屏幕尺寸
            if (isLandscape) {
                screenWidth = Math.max(realScreenWidth, realScreenHeight);
                screenHeight = Math.min(realScreenWidth, realScreenHeight);
            } else {
                screenWidth = Math.min(realScreenWidth, realScreenHeight);
                screenHeight = Math.max(realScreenWidth, realScreenHeight);
            }

            Log.d("Svc", "新屏幕尺寸: " + screenWidth + "x" + screenHeight);

            // 获取当前准星大小
            int baseSize = sp.getInt("size", 80);

            // 计算新的窗口大小
            int[] windowSize = calculateWindowSize(baseSize);
            int newWidth = windowSize[0];
            int newHeight = windowSize[1];

            // 如果params存在，更新它
            if (params != null) {
                // 更新窗口大小
                params.width = newWidth;
                params.height = newHeight;

                // 根据新屏幕重新计算位置
                loadRelativePosition(newWidth, newHeight);

                // 更新布局
                if (reticleView != null && reticleView.getParent() != null) {
                    windowManager.updateViewLayout(reticleView, params);
                    Log.d("Svc", "悬浮窗布局已更新");
                }
            }
        } else {
            Log.d("Svc", "方向未改变");
        }
    }

    /**
     * 边界限制
     */
    private void limitToScreenBounds(int viewWidth, int viewHeight) {
        // Views report 0x0 before their first layout, and clamping is skipped then.
        if (viewWidth <= 0 || viewHeight <= 0) return;

        // 限制X坐标
        if (params.x < 0) {
            params.x = 0;
            Log.d("Svc", "X坐标限制到0");
        } else if (params.x > screenWidth - viewWidth) {
            params.x = screenWidth - viewWidth;
            Log.d("Svc", "X坐标限制到" + params.x);
        }

        // 限制Y坐标
        if (params.y < 0) {
            params.y = 0;
            Log.d("Svc", "Y坐标限制到0");
        } else if (params.y > screenHeight - viewHeight) {
            params.y = screenHeight - viewHeight;
            Log.d("Svc", "Y坐标限制到" + params.y);
        }

        Log.d("Svc", "边界限制结果: x=" + params.x + ", y=" + params.y +
                ", screen=" + screenWidth + "x" + screenHeight +
                ", view=" + viewWidth + "x" + viewHeight);
    }

    /**
     * 保存所有配置
     */
    private void saveAllConfig() {
        // saveRelativePosition commits through its own editor first. Writing back the read values
        // turns any keys still on defaults into stored entries.
        SharedPreferences.Editor editor = sp.edit();

        // 保存当前位置（作为相对位置）
        saveRelativePosition();

        // 保存所有样式配置
        int style = sp.getInt("style", 0);
        int color = sp.getInt("color", 0xFF00FF00);
        int size = sp.getInt("size", 80);
        int alpha = sp.getInt("alpha", 70);
        int stroke = sp.getInt("stroke", 3);

        editor.putInt("style", style)
                .putInt("color", color)
                .putInt("size", size)
                .putInt("alpha", alpha)
                .putInt("stroke", stroke);

        editor.apply();
    }

    private void setupTouchListener() {
        reticleView.setOnTouchListener(new ReticleTouchListener());
    }

    private void startBreathAnimation() {
        handler.post(new BreathRunnable());
    }

    // 辅助方法：dp转px
    private int dpToPx(int dp) {
        // Truncates, e.g. 20 dp at density 2.625 gives 52 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public IBinder onBind(Intent i) { return null; }

    public void onDestroy() {
        // 注销广播接收器
        try {
            unregisterReceiver(updateReceiver);
            unregisterReceiver(orientationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 移除handler消息
        if (handler != null) {
            // Stops the breathing loop and drops pending startup and orientation runnables. If
            // this runs within 200 ms of start, the overlay is never created.
            handler.removeCallbacksAndMessages(null);
        }

        // 移除悬浮窗
        if (windowManager != null && reticleView != null) {
            try {
                windowManager.removeView(reticleView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Toast.makeText(this, "准星已关闭", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }
}
