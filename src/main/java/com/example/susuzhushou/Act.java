package com.example.susuzhushou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Act extends Activity {
    private SeekBar sizeBar, alphaBar, strokeBar;
    private TextView sizeTxt, alphaTxt, strokeTxt, currentSelection;
    private LinearLayout styleContainer, colorLayout;
    private Button startBtn, stopBtn, permBtn;
    private PreviewView previewView;
    
    private SharedPreferences sp;
    private int currentStyle = 0;
    private int currentColor;
    private boolean serviceRunning = false;
    
    // 横屏检测
    private boolean isLandscape = false;
    // 平板检测
    private boolean isTabletDevice = false;
    
    private UpdateManager updateManager;
    private TextView tvLastCheck;
    private ProgressBar progressBar;
    
    private String[] styleNames = {
        "① 经典十字", "② 量子点", "③ 核心十字", "④ T型瞄准",
        "⑤ V型矢量", "⑥ 方框瞄准", "⑦ 圆环瞄准", "⑧ 极细十字",
        "⑨ 点阵十字", "⑩ 双环十字", "⑪ 空心瞄准", "⑫ X型交叉",
        "⑬ 单环瞄准", "⑭ 双环瞄准", "⑮ 刻度环", "⑯ 三角瞄准",
        "⑰ 倒三角瞄准", "⑱ 菱形瞄准", "⑲ 缺口十字", "⑳ 四点瞄准",
        "㉑ 短阵瞄准", "㉒ 上箭头", "㉓ 下箭头", "㉔ 方框十字", "㉕ 蛛网瞄准"
    };
    
    private final int[] colors = {
        Color.argb(255, 0, 255, 100),
        Color.argb(255, 255, 50, 50),
        Color.argb(255, 0, 200, 255),
        Color.argb(255, 255, 255, 0),
        Color.argb(255, 255, 0, 255),
        Color.argb(255, 255, 165, 0),
        Color.argb(255, 255, 255, 255),
        Color.argb(255, 0, 255, 255)
    };
    
    private final String[] colorNames = {
        "量子绿", "熔岩红", "深空蓝", "耀光黄",
        "幻影紫", "脉冲橙", "极光白", "赛博青"
    };
    
    private List<Button> styleButtons = new ArrayList<Button>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 请求窗口特征
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 设置系统UI可见性
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                       View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                       View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                       View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        
        // 检测横竖屏和设备类型
        Configuration config = getResources().getConfiguration();
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        isTabletDevice = isTablet();
        
        Log.d("Act", "屏幕方向: " + (isLandscape ? "横屏" : "竖屏"));
        Log.d("Act", "设备类型: " + (isTabletDevice ? "平板" : "手机"));
        
        setContentView(R.layout.act_main);
        
        sp = getSharedPreferences("reticle_config", Context.MODE_PRIVATE);
        currentColor = sp.getInt("color", colors[0]);
        currentStyle = sp.getInt("style", 0);
        
        // 初始化视图
        initViews();
        if (isTabletDevice && isLandscape) adjustForTabletLandscape();
        setupViews();
        loadSettings();
        updatePreview();
        serviceRunning = savedInstanceState != null && savedInstanceState.getBoolean("serviceRunning");
        if (serviceRunning) {
            startBtn.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
        }
        
        // 初始化更新管理器
        int currentVersionCode = getCurrentVersionCode();
        Log.d("Act", "当前版本代码: " + currentVersionCode);
        
        updateManager = new UpdateManager(this, currentVersionCode);
        
        // 设置版本号显示
        TextView tvCurrentVersion = findViewById(R.id.tv_current_version);
        if (tvCurrentVersion != null) {
            String versionName = getCurrentVersionName();
            tvCurrentVersion.setText("当前版本：v" + versionName);
        }
        
        // 自动检查更新
        if (updateManager != null) {
            updateManager.checkUpdate(false, tvLastCheck, progressBar);
        }
    }
    
    /**
     * 检测是否为平板设备
     */
    private boolean isTablet() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        
        // 计算对角线英寸数
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        
        // 平板通常大于6.5英寸
        return !(diagonalInches < 6.5);
    }
    
    /**
     * 平板横屏特殊调整
     */
    private void adjustForTabletLandscape() {
        adjustTextSizes();
    }
    
    /**
     * 根据屏幕大小调整文字大小
     */
    private void adjustTextSizes() {
        TextView tvCurrentVersion = findViewById(R.id.tv_current_version);
        if (tvCurrentVersion != null) {
            tvCurrentVersion.setTextSize(16);
        }
        
        TextView tvLastCheck = findViewById(R.id.tv_last_check);
        if (tvLastCheck != null) {
            tvLastCheck.setTextSize(14);
        }
        
        if (sizeTxt != null) sizeTxt.setTextSize(14);
        if (alphaTxt != null) alphaTxt.setTextSize(14);
        if (strokeTxt != null) strokeTxt.setTextSize(14);
        if (currentSelection != null) currentSelection.setTextSize(16);
    }
    
    /**
     * 获取当前应用版本代码
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    /**
     * 获取当前应用版本名称
     */
    private String getCurrentVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }
    
    private void initViews() {
        previewView = findViewById(R.id.previewView);
        sizeBar = findViewById(R.id.sizeBar);
        alphaBar = findViewById(R.id.alphaBar);
        strokeBar = findViewById(R.id.strokeBar);
        sizeTxt = findViewById(R.id.sizeTxt);
        alphaTxt = findViewById(R.id.alphaTxt);
        strokeTxt = findViewById(R.id.strokeTxt);
        currentSelection = findViewById(R.id.currentSelection);
        styleContainer = findViewById(R.id.styleContainer);
        startBtn = findViewById(R.id.startBtn);
        stopBtn = findViewById(R.id.stopBtn);
        permBtn = findViewById(R.id.permBtn);
        colorLayout = findViewById(R.id.colorLayout);
        
        // 初始化更新相关视图
        tvLastCheck = findViewById(R.id.tv_last_check);
        progressBar = findViewById(R.id.progress_bar_update);
        Button btnCheckUpdate = findViewById(R.id.btn_check_update);
        
        // 根据设备类型调整控件
        adjustControlsForDevice();
        
        if (btnCheckUpdate != null) {
            btnCheckUpdate.setOnClickListener(new CheckUpdateListener());
        }
    }
    
    /**
     * 根据设备类型调整控件
     */
    private void adjustControlsForDevice() {
        if (isTabletDevice) {
            if (startBtn != null) {
                startBtn.setTextSize(18);
                startBtn.setHeight(dpToPx(55));
            }
            if (stopBtn != null) {
                stopBtn.setTextSize(18);
                stopBtn.setHeight(dpToPx(55));
            }
            if (permBtn != null) {
                permBtn.setTextSize(16);
                permBtn.setHeight(dpToPx(45));
            }
            if (sizeBar != null) {
                sizeBar.setMinimumHeight(dpToPx(40));
            }
            if (alphaBar != null) {
                alphaBar.setMinimumHeight(dpToPx(40));
            }
            if (strokeBar != null) {
                strokeBar.setMinimumHeight(dpToPx(40));
            }
        }
    }
    
    private void setupViews() {
        createStyleButtons();
        createColorButtons();
        setupSeekBars();
        setupControlButtons();
    }
    
    private void createStyleButtons() {
        styleContainer.removeAllViews();
        styleButtons.clear();
        
        int buttonsPerRow;
        if (isTabletDevice) {
            buttonsPerRow = isLandscape ? 8 : 6;
        } else {
            buttonsPerRow = 5;
        }
        
        int totalRows = (int) Math.ceil((double) styleNames.length / buttonsPerRow);
        int buttonHeight = dpToPx(isTabletDevice ? 40 : 45);
        int buttonMargin = dpToPx(isTabletDevice ? 1 : 2);
        int fontSize = isTabletDevice ? 10 : 11;
        
        for (int row = 0; row < totalRows; row++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            
            if (isTabletDevice) {
                rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            
            for (int col = 0; col < buttonsPerRow; col++) {
                int index = row * buttonsPerRow + col;
                if (index >= styleNames.length) break;
                
                Button btn = new Button(this);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    0, buttonHeight, 1);
                btnParams.setMargins(buttonMargin, buttonMargin, 
                                    buttonMargin, buttonMargin);
                btn.setLayoutParams(btnParams);
                btn.setText(String.valueOf(index + 1));
                btn.setTextSize(fontSize);
                btn.setTag(index);
                
                if (index == currentStyle) {
                    btn.setBackgroundColor(Color.GREEN);
                    btn.setTextColor(Color.BLACK);
                } else {
                    btn.setBackgroundColor(0xFF333344);
                    btn.setTextColor(Color.WHITE);
                }
                
                btn.setOnClickListener(new StyleClickListener(index));
                btn.setOnLongClickListener(new StyleLongClickListener(index));
                
                styleButtons.add(btn);
                rowLayout.addView(btn);
            }
            
            styleContainer.addView(rowLayout);
        }
    }
    
    private void createColorButtons() {
        colorLayout.removeAllViews();
        
        int colorsPerRow;
        if (isTabletDevice) {
            colorsPerRow = isLandscape ? 4 : 6;
        } else {
            colorsPerRow = 8;
        }
        
        for (int i = 0; i < colors.length; i += colorsPerRow) {
            LinearLayout colorRow = new LinearLayout(this);
            colorRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            colorRow.setOrientation(LinearLayout.HORIZONTAL);
            
            if (isTabletDevice) {
                colorRow.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            
            for (int j = 0; j < colorsPerRow && i + j < colors.length; j++) {
                int colorIndex = i + j;
                final int color = colors[colorIndex];
                
                LinearLayout colorContainer = new LinearLayout(this);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    0, dpToPx(isTabletDevice ? 80 : 65), 1);
                colorContainer.setLayoutParams(containerParams);
                colorContainer.setOrientation(LinearLayout.VERTICAL);
                colorContainer.setGravity(Gravity.CENTER);
                colorContainer.setTag(colorIndex);
                
                Button colorBtn = new Button(this);
                int itemSize = dpToPx(isTabletDevice ? 40 : 30);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    itemSize, itemSize);
                btnParams.setMargins(0, 0, 0, dpToPx(2));
                colorBtn.setLayoutParams(btnParams);
                colorBtn.setBackgroundColor(color);
                colorBtn.setText("");
                
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(textParams);
                textView.setText(colorNames[colorIndex]);
                textView.setTextSize(isTabletDevice ? 12 : 10);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                
                if (color == currentColor) {
                    textView.setTextColor(Color.YELLOW);
                    textView.setTypeface(null, Typeface.BOLD);
                }
                
                ColorClickListener listener = new ColorClickListener(color, colorIndex);
                colorBtn.setOnClickListener(listener);
                textView.setOnClickListener(listener);
                colorContainer.setOnClickListener(listener);
                
                colorContainer.addView(colorBtn);
                colorContainer.addView(textView);
                colorRow.addView(colorContainer);
            }
            
            colorLayout.addView(colorRow);
        }
    }
    
    private void setupSeekBars() {
        sizeBar.setOnSeekBarChangeListener(new SizeSeekListener());
        alphaBar.setOnSeekBarChangeListener(new AlphaSeekListener());
        strokeBar.setOnSeekBarChangeListener(new StrokeSeekListener());
    }
    
    private void setupControlButtons() {
        startBtn.setOnClickListener(new StartListener());
        stopBtn.setOnClickListener(new StopListener());
        permBtn.setOnClickListener(new PermissionListener());
        startBtn.setOnLongClickListener(new ResetLongClickListener());
    }
    
    private void loadSettings() {
        currentStyle = sp.getInt("style", 0);
        currentColor = sp.getInt("color", colors[0]);
        sizeBar.setProgress(sp.getInt("size", 80));
        alphaBar.setProgress(sp.getInt("alpha", 70));
        strokeBar.setProgress(sp.getInt("stroke", 3));
        
        for (Button btn : styleButtons) {
            int id = (Integer) btn.getTag();
            if (id == currentStyle) {
                btn.setBackgroundColor(Color.GREEN);
                btn.setTextColor(Color.BLACK);
            } else {
                btn.setBackgroundColor(0xFF333344);
                btn.setTextColor(Color.WHITE);
            }
        }
        
        updateColorButtonSelection();
        updatePreview();
        updateCurrentSelection();
    }
    
    private void updateColorButtonSelection() {
        for (int i = 0; i < colorLayout.getChildCount(); i++) {
            View rowView = colorLayout.getChildAt(i);
            if (rowView instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) rowView;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View container = row.getChildAt(j);
                    if (container instanceof LinearLayout) {
                        LinearLayout containerLayout = (LinearLayout) container;
                        TextView textView = (TextView) containerLayout.getChildAt(1);
                        if (textView != null) {
                            int colorIndex = (Integer) container.getTag();
                            boolean selected = (colors[colorIndex] == currentColor);
                            textView.setTextColor(selected ? Color.YELLOW : Color.WHITE);
                            textView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                        }
                    }
                }
            }
        }
    }
    
    private void saveAndUpdate() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("style", currentStyle);
        editor.putInt("color", currentColor);
        editor.putInt("size", sizeBar.getProgress());
        editor.putInt("alpha", alphaBar.getProgress());
        editor.putInt("stroke", strokeBar.getProgress());
        editor.apply();
        updatePreview();
        if (serviceRunning) {
            sendBroadcast(new Intent("REFRESH_RETICLE"));
        }
        updateCurrentSelection();
    }
    
    private void updatePreview() {
        if (previewView != null) {
            int alpha = (int) (alphaBar.getProgress() * 2.55f);
            previewView.update(currentStyle, currentColor, alpha, 
                strokeBar.getProgress(), sizeBar.getProgress());
        }
    }
    
    private void updateCurrentSelection() {
        String colorName = "量子绿";
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == currentColor) {
                colorName = colorNames[i];
                break;
            }
        }
        String text = "当前选择: " + styleNames[currentStyle] + " · " + colorName;
        currentSelection.setText(text);
    }
    
    class CheckUpdateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.d("Act", "点击检查更新按钮");
            if (updateManager != null) {
                updateManager.checkUpdate(true, tvLastCheck, progressBar);
            }
        }
    }
    
    // 权限检查
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return true;
    }
    
    // dp转px
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("serviceRunning", serviceRunning);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        boolean newOrientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (newOrientation != isLandscape) {
            Log.d("Act", "屏幕方向改变: " + (isLandscape ? "横屏" : "竖屏") + 
                  " -> " + (newOrientation ? "横屏" : "竖屏"));
            isLandscape = newOrientation;
            recreate();
        }
    }
    
    // ========== 内部监听器类 ==========
    
    class StyleClickListener implements View.OnClickListener {
        private final int styleIndex;
        
        StyleClickListener(int index) {
            this.styleIndex = index;
        }
        
        @Override
        public void onClick(View v) {
            currentStyle = styleIndex;
            for (Button btn : styleButtons) {
                int id = (Integer) btn.getTag();
                if (id == styleIndex) {
                    btn.setBackgroundColor(Color.GREEN);
                    btn.setTextColor(Color.BLACK);
                } else {
                    btn.setBackgroundColor(0xFF333344);
                    btn.setTextColor(Color.WHITE);
                }
            }
            saveAndUpdate();
        }
    }
    
    class StyleLongClickListener implements View.OnLongClickListener {
        private final int styleIndex;
        
        StyleLongClickListener(int index) {
            this.styleIndex = index;
        }
        
        @Override
        public boolean onLongClick(View v) {
            Toast.makeText(Act.this, styleNames[styleIndex], Toast.LENGTH_SHORT).show();
            return true;
        }
    }
    
    class ColorClickListener implements View.OnClickListener {
        private final int colorValue;
        private final int colorIndex;
        
        ColorClickListener(int color, int index) {
            this.colorValue = color;
            this.colorIndex = index;
        }
        
        @Override
        public void onClick(View v) {
            currentColor = colorValue;
            for (int i = 0; i < colorLayout.getChildCount(); i++) {
                View rowView = colorLayout.getChildAt(i);
                if (rowView instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout) rowView;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View container = row.getChildAt(j);
                        if (container instanceof LinearLayout) {
                            TextView textView = (TextView) ((LinearLayout) container).getChildAt(1);
                            if (textView != null) {
                                int idx = (Integer) container.getTag();
                                if (idx == colorIndex) {
                                    textView.setTextColor(Color.YELLOW);
                                    textView.setTypeface(null, Typeface.BOLD);
                                } else {
                                    textView.setTextColor(Color.WHITE);
                                    textView.setTypeface(null, Typeface.NORMAL);
                                }
                            }
                        }
                    }
                }
            }
            saveAndUpdate();
        }
    }
    
    class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar s, int p, boolean b) {
            sizeTxt.setText("大小: " + p + "px");
            if (b) saveAndUpdate();
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar s) {}
        
        @Override
        public void onStopTrackingTouch(SeekBar s) {}
    }
    
    class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar s, int p, boolean b) {
            alphaTxt.setText("透明度: " + p + "%");
            if (b) saveAndUpdate();
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar s) {}
        
        @Override
        public void onStopTrackingTouch(SeekBar s) {}
    }
    
    class StrokeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar s, int p, boolean b) {
            strokeTxt.setText("线条宽度: " + p + "px");
            if (b) saveAndUpdate();
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar s) {}
        
        @Override
        public void onStopTrackingTouch(SeekBar s) {}
    }
    
    class StartListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!checkPermission()) {
                Toast.makeText(Act.this, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (!serviceRunning) {
                startService(new Intent(Act.this, Svc.class));
                serviceRunning = true;
                startBtn.setVisibility(View.GONE);
                stopBtn.setVisibility(View.VISIBLE);
                Toast.makeText(Act.this, "准星已启动\n长按准星可保存配置", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    class StopListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (serviceRunning) {
                stopService(new Intent(Act.this, Svc.class));
                serviceRunning = false;
                startBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);
                Toast.makeText(Act.this, "准星已关闭", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class PermissionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(intent);
            }
        }
    }
    
    class ResetLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            sp.edit().clear().apply();
            loadSettings();
            Toast.makeText(Act.this, "设置已重置", Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
