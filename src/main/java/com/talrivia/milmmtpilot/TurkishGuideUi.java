/*
 * Builds the translator screen into the view fields of a TranslatorUi and styles its action and
 * direction controls. build makes a ScrollView the activity's content view. Inside it sit a header
 * FrameLayout, whose overlaid children are placed by gravity and dp margins, and a white content
 * sheet holding the input, the output card and the buttons. Three private Drawables paint the
 * header gradient, the status-bar band and the play icon. styleAction tells the record button
 * apart by reference and bindTranslateVisibility reads ui.input, so both work only once build has
 * assigned those fields.
 */
package com.talrivia.milmmtpilot;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds and styles the translator screen whose views are held by TranslatorUi.
 */
final class TurkishGuideUi {
    /**
     * Colours are packed ARGB ints with full alpha. TEAL, INK and MUTED are reused for text,
     * strokes and symbol tints throughout build.
     */
    static final int TEAL = 0xff00858a;
    static final int INK = 0xff062b63;
    static final int MUTED = 0xff607494;
    static final int HEADER = 0xff07376e;

    private TurkishGuideUi() { }

    /**
     * Two-colour gradient running from top-left to bottom-right. The radius is in pixels, so
     * callers pass ui.dp values.
     */
    private static GradientDrawable gradient(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start,end});
        drawable.setCornerRadius(radius); return drawable;
    }

    /** Speaker symbol on a gradient circle, drawn on a 40-unit grid scaled to the bounds. */
    private static final class PlayMark extends Drawable {
        /**
         * Anti-aliasing keeps the scaled circle edge smooth at any bounds size.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Pixel size, reported as both intrinsic dimensions.
         */
        final int size;

        /**
         * Bounds are set at construction so the drawable has a size even before a host assigns
         * one. setCompoundDrawablesWithIntrinsicBounds later resets them to the same intrinsic
         * size.
         */
        PlayMark(int size) { this.size = size; setBounds(0, 0, size, size); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }

        /**
         * The canvas is translated to the bounds origin and scaled so one grid unit equals
         * width/40 pixels. For example, a 76 px drawable gives a scale of 1.9, so the radius-19
         * circle becomes 36.1 px. The speaker symbol's 9..31 box is 22 units wide and centred on
         * 20, matching the size of 22 passed to it.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 40f, bounds.height() / 40f);
            // A new gradient is allocated on every draw, so nothing from the previous bounds is
            // reused.
            paint.setShader(new LinearGradient(0, 0, 40, 40, 0xffff9a67, 0xffff665b, Shader.TileMode.CLAMP));
            canvas.drawCircle(20, 20, 19, paint);
            // The shader is cleared before the symbol draws, and the canvas state is restored
            // afterwards, so the paint carries no per-draw state.
            paint.setShader(null);
            TranslatorUi.Symbol mark = new TranslatorUi.Symbol("speaker", 0xffffffff, 22);
            mark.setBounds(9, 9, 31, 31); mark.draw(canvas); canvas.restore();
        }
        /**
         * Alpha and the colour filter reach only the circle's paint. The speaker Symbol is created
         * fresh in draw and does not receive them.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** Paints white, with the header colour behind the view's top inset padding. */
    private static final class InsetsSurface extends Drawable {
        /**
         * Paint is reused. Its colour is switched between the two rectangles on each draw.
         */
        final Paint paint = new Paint();
        final View view;

        /**
         * The view is kept so draw can read its current top padding. The insets listener in build
         * sets that padding to the system-bar inset.
         */
        InsetsSurface(View view) { this.view = view; }

        @Override public void draw(Canvas canvas) {
            paint.setColor(0xffffffff); canvas.drawRect(getBounds(), paint);
            // The header-coloured band spans the full width and is exactly paddingTop tall, so it
            // fills the area behind the status bar above the scroll content.
            paint.setColor(HEADER); canvas.drawRect(0, 0, getBounds().right, view.getPaddingTop(), paint);
        }
        /**
         * Alpha and colour filters are ignored, and the drawable always reports OPAQUE.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /** Diagonal three-stop gradient behind the header. */
    private static final class HeaderSky extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Shader shader;

        /**
         * The shader is rebuilt only when the bounds change. The gradient runs from the
         * bottom-left to the top-right corner, with the middle colour placed at 62% of the way.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            shader = new LinearGradient(bounds.left, bounds.bottom, bounds.right, bounds.top,
                    new int[]{0xff052c64, 0xff075382, 0xff008b91}, new float[]{0f,0.62f,1f}, Shader.TileMode.CLAMP);
        }
        /**
         * The shader is set just for this fill and removed again so the paint holds no reference
         * between draws.
         */
        @Override public void draw(Canvas canvas) { paint.setShader(shader); canvas.drawRect(getBounds(), paint); paint.setShader(null); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { }
    }

    /**
     * The tint list is cleared so the gradient and stroke colours show unaltered. The record
     * button gets a filled 30dp-radius pill; every other button gets a white 24dp-radius shape
     * with a 1dp teal outline. Both are wrapped in a RippleDrawable with no mask.
     */
    static void styleAction(TranslatorUi ui, Button button) {
        button.setBackgroundTintList(null);
        if (button == ui.record) {
            GradientDrawable recording = gradient(0xff009b92, 0xff007b88, ui.dp(30));
            recording.setStroke(ui.dp(1), 0xff32d3c3);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff), recording, null));
        } else {
            GradientDrawable secondary = TranslatorUi.shape(0xffffffff, ui.dp(24)); secondary.setStroke(ui.dp(1), TEAL);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2200858a), secondary, null));
        }
    }

    /**
     * The boolean only chooses the arrow symbol on the swap icon. The source button is always the
     * one marked selected with the outlined highlight, and the target always gets a transparent
     * shape. Call this only after build has created source, target and swap.
     */
    static void styleDirection(TranslatorUi ui, boolean persianToTurkish) {
        ui.source.setTextColor(0xffffffff); ui.target.setTextColor(0xffffffff);
        ui.source.setSelected(true); ui.target.setSelected(false);
        GradientDrawable active = TranslatorUi.shape(0x2631d9c7, ui.dp(16)); active.setStroke(ui.dp(1), 0xff43dccc);
        ui.source.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), active, null));
        ui.target.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), TranslatorUi.shape(0x00000000, ui.dp(16)), null));
        ui.swap.setImageDrawable(new TranslatorUi.Symbol(persianToTurkish ? "left" : "right", 0xff37e0c8, ui.dp(28)));
    }

    static LinearLayout build(TranslatorUi ui) {
        // fillViewport stretches root to at least the viewport height when content is short.
        ScrollView scroll = new ScrollView(ui.activity);
        scroll.setFillViewport(true); scroll.setBackground(new InsetsSurface(scroll));
        ui.root = new LinearLayout(ui.activity); ui.root.setOrientation(LinearLayout.VERTICAL);
        // Root's layout direction is forced to LTR, and child views inherit it. Horizontal rows
        // therefore keep their child order under a right-to-left locale.
        ui.root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); scroll.addView(ui.root); ui.activity.setContentView(scroll);
        // On API 30 and above, system bars, display cutout and IME insets are combined into the
        // padding, so the keyboard shrinks the visible area. The insets are then consumed so
        // children do not apply them again. Older versions use the system-window insets instead.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // Insets are requested again after the view is attached, so the listener runs even if the
        // first dispatch came earlier.
        scroll.post(scroll::requestApplyInsets);

        // fontScale is clamped to at least 1 so smaller font settings never shrink the header. At
        // 1.3 the header is 0.3*200+228 = 288dp, the subtitle top is 114dp, the status top is
        // 143.2dp and its height is 52dp.
        float fontScale = Math.max(1f, ui.activity.getResources().getConfiguration().fontScale);
        int headerHeight = ui.dp((fontScale - 1f) * 200f + 228f);
        FrameLayout header = new FrameLayout(ui.activity); header.setBackground(new HeaderSky());
        // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        ui.root.addView(header, new LinearLayout.LayoutParams(-1, headerHeight));
        ImageView architecture = new ImageView(ui.activity); architecture.setImageResource(LanguagePair.HERO);
        architecture.setScaleType(ImageView.ScaleType.FIT_XY);
        architecture.setContentDescription("برج آزادی و برج میلاد تهران، حرم\u200cهای طلایی کربلا و نجف و بنای یادبود بغداد");
        // The skyline image is 174dp tall, anchored 35dp above the header's bottom edge, and
        // stretched by FIT_XY to fill it.
        FrameLayout.LayoutParams skyline = new FrameLayout.LayoutParams(-1, ui.dp(174), Gravity.BOTTOM);
        skyline.bottomMargin = ui.dp(35); header.addView(architecture, skyline);
        ui.heroLogo = new TranslatorUi.OrbitLogo(ui.activity);
        FrameLayout.LayoutParams heroParams = new FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        heroParams.topMargin = ui.dp(10); header.addView(ui.heroLogo, heroParams);
        TextView title = ui.text("مترجم هوشمند", 25, 0xffffffff); title.setTypeface(Typeface.create(ui.font2, Typeface.BOLD));
        // The tag string marks the title so it can be found with findViewWithTag.
        title.setGravity(Gravity.CENTER); title.setTag("agreed-guide-title");
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        titleParams.topMargin = ui.dp(62); header.addView(title, titleParams);
        TextView subtitle = ui.text("فارسی ↔ ترکی استانبولی", 12, 0xffb7eee7); subtitle.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        subParams.topMargin = ui.dp((fontScale - 1f) * 40f + 102f); header.addView(subtitle, subParams);
        ui.status = ui.text("آماده", 12, 0xffffffff); ui.status.setGravity(Gravity.CENTER);
        // The polite live region makes screen readers announce new status text without
        // interrupting. Text beyond two lines is cut off.
        ui.status.setMaxLines(2); ui.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(-1, ui.dp(40 * fontScale), Gravity.TOP);
        statusParams.topMargin = ui.dp((fontScale - 1f) * 64f + 124f); statusParams.leftMargin = ui.dp(18); statusParams.rightMargin = ui.dp(18);
        header.addView(ui.status, statusParams);
        // The settings icon is a 48dp touch target pinned to the header's top-right corner.
        ui.settings = ui.icon("settings", "تنظیمات", 0xffffffff); FrameLayout.LayoutParams settingsParams =
                new FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.TOP | Gravity.RIGHT);
        settingsParams.topMargin = ui.dp(14); settingsParams.rightMargin = ui.dp(12); header.addView(ui.settings, settingsParams);

        ui.languages = ui.row(); ui.languages.setPadding(ui.dp(18),0,ui.dp(18),0);
        ui.source = ui.button("فارسی", 0xffffffff, 0); ui.target = ui.button("العربية", 0xffffffff, 0);
        // Both language buttons get the same larger text and a 15dp down-arrow in the end compound
        // slot.
        for (Button language : new Button[]{ui.source, ui.target}) {
            language.setTextSize(18); language.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    new TranslatorUi.Symbol("down", 0xffffffff, ui.dp(15)), null); language.setCompoundDrawablePadding(ui.dp(8));
        }
        ui.swap = ui.icon("swap", "تغییر جهت ترجمه", 0xff37e0c8);
        // The language row's height grows with fontScale while its bottom margin stays at a fixed
        // 22dp.
        FrameLayout.LayoutParams languageParams = new FrameLayout.LayoutParams(-1, ui.dp(52 * fontScale), Gravity.BOTTOM);
        languageParams.bottomMargin = ui.dp(22); header.addView(ui.languages, languageParams);

        ui.content = new LinearLayout(ui.activity); ui.content.setOrientation(LinearLayout.VERTICAL);
        ui.content.setPadding(ui.dp(20), ui.dp(14), ui.dp(20), ui.dp(10));
        // cornerRadii holds x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded at 28dp.
        GradientDrawable sheet = TranslatorUi.shape(0xffffffff, 0); sheet.setCornerRadii(new float[]{ui.dp(28),ui.dp(28),ui.dp(28),ui.dp(28),0,0,0,0});
        // The negative top margin pulls the sheet 20dp up over the header, so its rounded corners
        // sit on the gradient.
        ui.content.setBackground(sheet); LinearLayout.LayoutParams sheetParams = new LinearLayout.LayoutParams(-1,-2); sheetParams.topMargin = -ui.dp(20);
        ui.root.addView(ui.content, sheetParams);

        LinearLayout sourceRow = ui.row();
        ui.sourceLabel = ui.text("گفته\u0654 شما", 13, MUTED); ui.persian(ui.sourceLabel); ui.weighted(sourceRow, ui.sourceLabel);
        ui.edit = ui.icon("edit", "ویرایش متن", MUTED); sourceRow.addView(ui.edit, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        ui.content.addView(sourceRow);
        // includeFontPadding and fallback line spacing are switched off to tighten the bold line
        // height.
        ui.input = new EditText(ui.activity); ui.input.setTextSize(21); ui.input.setTypeface(Typeface.create(ui.font2, Typeface.BOLD));
        ui.input.setIncludeFontPadding(false); ui.input.setFallbackLineSpacing(false);
        ui.input.setTextColor(INK); ui.input.setHintTextColor(MUTED);
        ui.input.setBackgroundColor(0x00000000); ui.input.setPadding(0, ui.dp(2), 0, ui.dp(12));
        // The input grows from two to five lines and is never shorter than 72dp.
        ui.input.setMinLines(2); ui.input.setMaxLines(5); ui.input.setMinHeight(ui.dp(72));
        ui.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ui.persian(ui.input);
        // Link the source label to the field so screen readers announce them together.
        ui.input.setId(View.generateViewId());
        ui.sourceLabel.setLabelFor(ui.input.getId());
        ui.content.addView(ui.input, new LinearLayout.LayoutParams(-1, -2));
        ui.line(ui.content); ui.gap(ui.content, 14);

        LinearLayout targetCard = new LinearLayout(ui.activity); targetCard.setOrientation(LinearLayout.VERTICAL);
        targetCard.setPadding(ui.dp(16), ui.dp(14), ui.dp(12), ui.dp(8));
        targetCard.setBackground(gradient(0xfff0faff, 0xffeaf7fd, ui.dp(24))); ui.content.addView(targetCard);
        ui.targetLabel = ui.text("ترجمه\u0654 عربی", 13, MUTED); ui.persian(ui.targetLabel); targetCard.addView(ui.targetLabel);
        ui.gap(targetCard,10);
        // FIRST_STRONG picks the text direction from the first strong character, so right-to-left
        // and left-to-right results both align correctly.
        ui.output = ui.text("ترجمه اینجا نمایش داده می\u200cشود", 23, INK); ui.output.setTypeface(Typeface.create(ui.font2, Typeface.BOLD));
        ui.output.setTextIsSelectable(true); ui.output.setMinHeight(ui.dp(64));
        ui.output.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); ui.persian(ui.output); targetCard.addView(ui.output, new LinearLayout.LayoutParams(-1,-2));
        // Short note on which kind of Arabic the phrases and the free translation give.
        ui.engineNote = ui.text("عبارت\u200cهای سفر: عراقی آزمایشی · ترجمه\u0654 آزاد آفلاین: عربی عمومی؛ درک لهجه تضمین نشده است.",
                11, MUTED); ui.persian(ui.engineNote);
        ui.engineNote.setPadding(0, ui.dp(10), 0, ui.dp(4)); targetCard.addView(ui.engineNote);
        LinearLayout speakRow = ui.row(); ui.speak = ui.button("پخش صدا", INK, 0);
        ui.speak.setTextSize(15); ui.speak.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Zero padding with left gravity places the 38dp PlayMark flush at the button's start.
        ui.speak.setPadding(0, 0, 0, 0);
        ui.speak.setCompoundDrawablesWithIntrinsicBounds(new PlayMark(ui.dp(38)), null, null, null);
        ui.speak.setCompoundDrawablePadding(ui.dp(10));
        ui.weighted(speakRow, ui.speak);
        ui.copy = ui.icon("copy", "کپی ترجمه", MUTED); speakRow.addView(ui.copy, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        targetCard.addView(speakRow);

        ui.gap(ui.content,16);
        // The progress row with its spinning logo starts GONE.
        ui.progress = ui.row(); ui.progress.setGravity(Gravity.CENTER);
        ui.workingLogo = new TranslatorUi.OrbitLogo(ui.activity); ui.progress.addView(ui.workingLogo, new LinearLayout.LayoutParams(ui.dp(28),ui.dp(28)));
        TextView progressText = ui.text("در حال پردازش…", 12, INK); progressText.setPadding(ui.dp(8),0,ui.dp(8),0); ui.progress.addView(progressText);
        ui.progress.setVisibility(View.GONE); ui.content.addView(ui.progress);

        ui.record = ui.button("شروع صحبت", 0xffffffff, TEAL); ui.record.setTextSize(20);
        ui.record.setCompoundDrawablesWithIntrinsicBounds(new TranslatorUi.Symbol("mic", 0xffffffff, ui.dp(28)), null, null, null);
        // styleAction runs after ui.record is assigned, so its reference check takes the record
        // branch.
        ui.record.setCompoundDrawablePadding(ui.dp(10)); styleAction(ui, ui.record);
        ui.content.addView(ui.record, new LinearLayout.LayoutParams(-1,ui.dp(56)));
        ui.translate = ui.button("ترجمه", TEAL, 0xffffffff); ui.translate.setTextSize(16);
        ui.translate.setCompoundDrawablesWithIntrinsicBounds(new TranslatorUi.Symbol("swap", TEAL, ui.dp(22)), null, null, null);
        ui.translate.setCompoundDrawablePadding(ui.dp(8)); styleAction(ui, ui.translate);
        LinearLayout.LayoutParams translateParams = new LinearLayout.LayoutParams(-1,ui.dp(48));
        // bindTranslateVisibility must follow the creation of both input and translate. It hides
        // translate while the input is empty.
        translateParams.topMargin = ui.dp(8); ui.content.addView(ui.translate, translateParams); bindTranslateVisibility(ui);
        ui.helper = ui.text("برای پایان، دوباره ضربه بزنید", 11, MUTED); ui.helper.setGravity(Gravity.CENTER);
        ui.helper.setPadding(0,ui.dp(8),0,ui.dp(10)); ui.content.addView(ui.helper);

        // stop starts hidden. replay and phrases are created hidden and are not added to the
        // content view here.
        ui.stop = ui.button("توقف", 0xffa72f2f, 0); ui.stop.setVisibility(View.GONE); ui.content.addView(ui.stop, new LinearLayout.LayoutParams(-1,ui.dp(48)));
        ui.replay = ui.button("بازپخش", TEAL, 0); ui.replay.setVisibility(View.GONE);
        ui.phrases = ui.button("عبارت\u200cهای سفر", TEAL, 0); ui.phrases.setVisibility(View.GONE);
        LinearLayout typeRow = ui.row(); ui.type = ui.button("تایپ متن", INK, 0); ui.type.setCompoundDrawablesWithIntrinsicBounds(new TranslatorUi.Symbol("keyboard", INK, ui.dp(24)), null, null, null);
        ui.type.setCompoundDrawablePadding(ui.dp(8)); ui.weighted(typeRow, ui.type);
        View historyDivider = new View(ui.activity); historyDivider.setBackgroundColor(0xffd7e1ed); typeRow.addView(historyDivider, new LinearLayout.LayoutParams(ui.dp(1),ui.dp(30)));
        ui.history = ui.button("تاریخچه", INK, 0); ui.history.setCompoundDrawablesWithIntrinsicBounds(new TranslatorUi.Symbol("history", INK, ui.dp(24)), null, null, null);
        ui.history.setCompoundDrawablePadding(ui.dp(8)); ui.weighted(typeRow, ui.history); ui.content.addView(typeRow);
        ui.copyright = ui.text("", 9, MUTED); ui.copyright.setGravity(Gravity.CENTER); ui.copyright.setPadding(0,ui.dp(7),0,0); ui.content.addView(ui.copyright);

        // Initial focus goes to the scroll container rather than to one of its child controls.
        scroll.setFocusableInTouchMode(true); scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scroll.requestFocus();
        return ui.root;
    }

    /**
     * The initial visibility is taken from the current length, and the watcher then updates it on
     * every edit: empty input gives GONE. Each call registers another watcher.
     */
    static void bindTranslateVisibility(TranslatorUi ui) {
        ui.translate.setVisibility(ui.input.length() > 0 ? View.VISIBLE : View.GONE);
        ui.input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { ui.translate.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE); }
            @Override public void afterTextChanged(Editable s) { }
        });
    }
}
