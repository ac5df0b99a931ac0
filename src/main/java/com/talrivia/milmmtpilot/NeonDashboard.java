/*
 * Builds the translator's whole screen in code and stores each interactive view on the shared
 * TranslatorUi object, so other code can attach behaviour to it. build() sets up an outer column
 * holding a ScrollView, puts ui.root inside the scroll view, and makes the outer column the
 * activity's content view. It then appends, in order, the header, the optional artwork, the
 * language row, the input and result cards, the action row and a bottom navigation bar that sits
 * outside the scroll view. Helper methods make gradient and framed backgrounds, and RoundIcon
 * draws the circular action icons. The static styleTranslate and styleRecord can restyle buttons
 * after build() has assigned them.
 */
package com.talrivia.milmmtpilot;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Holds no view state of its own apart from the scroll view; every other widget it creates is
 * published through fields of ui.
 */
final class NeonDashboard {
    /**
     * ARGB colours with package visibility, unlike the private palette on the next line.
     */
    static final int NAVY = 0xFF0C172E, CYAN = 0xFF65EDFF, GOLD = 0xFFFFD52C, INK = 0xFFF6F9FF, MUTED = 0xFFB8C9E5;
    private static final int BLUE = 0xFF258EFF, PANEL = 0xFF142745, PANEL_LOW = 0xFF0E1B35;
    private static final GradientDrawable.Orientation SLANT = GradientDrawable.Orientation.TL_BR;
    private final TranslatorUi ui;
    /**
     * Kept as a field because the home navigation button scrolls it back to the top.
     */
    private final ScrollView scroll;

    NeonDashboard(TranslatorUi ui) {
        this.ui = ui;
        this.scroll = new ScrollView(ui.activity);
    }

    private int dp(int value) {
        return ui.dp(value);
    }

    /**
     * Returns ui.root, the scrolling content column, not the outer container that becomes the
     * content view.
     */
    LinearLayout build() {
        LinearLayout container = column();
        container.setBackground(gradient(SLANT, 0, NAVY, 0xFF101E38, NAVY));
        // Fill-viewport stretches ui.root to at least the visible height, so short content still
        // fills the screen.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // With FOCUS_BEFORE_DESCENDANTS, the requestFocus call at the end of build lands on the
        // scroll view itself rather than on the first focusable child, such as the input field.
        scroll.setFocusableInTouchMode(true);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // Width MATCH_PARENT and height 0 with weight 1 give the scroll view all the height left
        // over after the navigation bar, which addNavigation appends to the same container later.
        container.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // ui.root must be assigned here, before the add methods below append their rows to it.
        ui.root = column();
        ui.root.setPadding(dp(12), dp(8), dp(12), dp(8));
        scroll.addView(ui.root);
        ui.activity.setContentView(container);
        addHeader();
        addArtwork();

        // The language row gets a framed background with a 25 dp radius and 5 dp side padding.
        ui.languages = ui.row();
        ui.languages.setPadding(dp(5), 0, dp(5), 0);
        ui.languages.setBackground(frame(25, PANEL_LOW, PANEL));
        ui.source = ui.button("فارسی", INK, 0);
        ui.target = ui.button("العربية", INK, 0);
        ui.swap = ui.icon("swap", "تغییر جهت ترجمه", CYAN);
        ui.root.addView(ui.languages, new LinearLayout.LayoutParams(-1, -2));
        ui.gap(ui.root, 10);
        // ui.content is a separate column inside ui.root that holds the cards, progress row and
        // actions.
        ui.content = column();
        ui.content.setFocusableInTouchMode(true);
        ui.root.addView(ui.content);
        addInput();
        ui.gap(ui.content, 10);
        addResult();
        ui.gap(ui.content, 10);
        addActions();
        // Called after addActions because the history nav button forwards clicks to ui.history,
        // which addActions creates.
        LinearLayout navigation = addNavigation(container);

        // Pad for system bars, cutout and keyboard; hide the bottom bar while the keyboard is up.
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later the keyboard inset is merged into the padding, so the bottom
            // padding grows to the keyboard's height while it is shown.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                navigation.setVisibility(insets.isVisible(WindowInsets.Type.ime())
                        ? View.GONE : View.VISIBLE);
                // Consuming the insets stops the children from applying the same bars a second
                // time.
                return WindowInsets.CONSUMED;
            }
            // Older releases use the legacy system-window getters, and the navigation bar stays
            // visible in every case.
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // Posted so the inset request runs once the container is attached and laid out.
        container.post(container::requestApplyInsets);
        scroll.requestFocus();
        return ui.root;
    }

    private void addHeader() {
        LinearLayout row = ui.row();
        // Locale.ROOT keeps the upper-casing independent of the device locale.
        TextView badge = ui.text("فا " + "ar".toUpperCase(Locale.ROOT),
                16, GOLD);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        // Forcing LTR keeps the two badge parts in their written order under an RTL locale; the
        // badge is decorative, so it is hidden from accessibility services.
        badge.setTextDirection(View.TEXT_DIRECTION_LTR);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setBackground(frame(15, 0xFF091025, PANEL));
        row.addView(badge, new LinearLayout.LayoutParams(dp(56), dp(54)));
        LinearLayout texts = column();
        texts.setPadding(dp(14), 0, 0, 0);
        TextView title = ui.text("Smart Translator", 24, INK);
        title.setTypeface(Typeface.create(ui.font, Typeface.BOLD));
        title.setAccessibilityHeading(true);
        texts.addView(title);
        TextView tagline = ui.text("OFFLINE  •  PRIVATE", 11, MUTED);
        tagline.setLetterSpacing(0.17f);
        texts.addView(tagline);
        ui.weighted(row, texts);
        ui.root.addView(row);
    }

    private void addArtwork() {
        // A HERO of 0 means there is no artwork resource, so no image view is added at all.
        if (LanguagePair.HERO == 0) return;
        ImageView image = new ImageView(ui.activity);
        image.setImageResource(LanguagePair.HERO);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        // Scale the artwork to fill the view, centred horizontally and biased towards the top.
        image.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
                                         oldTop, oldRight, oldBottom) -> {
            // Runs on every layout change and reuses one Matrix. Example: a 360×148 view and a
            // 1000×500 drawable give scales 0.36 and 0.296; max picks 0.36, the image becomes
            // 360×180, x shift is 0 and y shift is (148−180)×0.24 ≈ −7.7, so 24% of the overflow
            // is cropped from the top and 76% from the bottom.
            Drawable drawable = image.getDrawable();
            float viewWidth = right - left;
            float viewHeight = bottom - top;
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Bails out on zero sizes, and on drawables that report −1 for no intrinsic size,
            // before any division.
            if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
                return;
            }
            // Taking the larger ratio covers the whole view, cropping one axis instead of
            // letterboxing.
            float scale = Math.max(viewWidth / drawableWidth, viewHeight / drawableHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewWidth - drawableWidth * scale) * .5f,
                    (viewHeight - drawableHeight * scale) * .24f);
            image.setImageMatrix(matrix);
        });
        image.setContentDescription("برج آزادی و برج میلاد تهران، حرم\u200cهای طلایی کربلا و نجف و بنای یادبود بغداد");
        image.setBackground(TranslatorUi.shape(PANEL, dp(22)));
        // Clips the image to the rounded outline of the shape background, so the corners follow
        // the 22 dp radius.
        image.setClipToOutline(true);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(148));
        parameters.topMargin = dp(10);
        parameters.bottomMargin = dp(12);
        ui.root.addView(image, parameters);
    }

    private void addInput() {
        LinearLayout card = card();
        ui.sourceLabel = ui.text("متن شما", 15, INK);
        ui.edit = ui.icon("keyboard", "ویرایش متن", CYAN);
        card.addView(cardHeader(ui.sourceLabel, ui.edit));
        ui.input = new EditText(ui.activity);
        // setLabelFor needs a view id, so one is generated before the label is linked to the field
        // for accessibility.
        ui.input.setId(View.generateViewId());
        ui.sourceLabel.setLabelFor(ui.input.getId());
        ui.input.setTypeface(ui.font);
        ui.input.setTextSize(21);
        ui.input.setTextColor(INK);
        ui.input.setHintTextColor(MUTED);
        ui.input.setBackgroundColor(Color.TRANSPARENT);
        ui.input.setPadding(dp(6), dp(2), dp(6), dp(8));
        ui.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The field starts one line high, grows up to five lines, and scrolls internally after
        // that.
        ui.input.setMinLines(1);
        ui.input.setMaxLines(5);
        ui.input.setMinHeight(dp(50));
        card.addView(ui.input, new LinearLayout.LayoutParams(-1, -2));
        ui.translate = ui.button("ترجمه", NAVY, CYAN);
        ui.translate.setCompoundDrawablesWithIntrinsicBounds(new TranslatorUi.Symbol("swap", NAVY, dp(18)), null, null, null);
        ui.translate.setCompoundDrawablePadding(dp(12));
        // Must run after ui.translate is assigned, because styleTranslate reads that field to
        // replace its background.
        styleTranslate(ui);
        card.addView(ui.translate, new LinearLayout.LayoutParams(-1, -2));
        if (ui.guided) TurkishGuideUi.bindTranslateVisibility(ui);
        ui.content.addView(card);
    }

    private void addResult() {
        LinearLayout card = card();
        ui.targetLabel = ui.text("ترجمه", 15, INK);
        ui.copy = ui.icon("copy", "کپی ترجمه", CYAN);
        card.addView(cardHeader(ui.targetLabel, ui.copy));
        ui.output = ui.text("ترجمه اینجا نمایش داده می\u200cشود", 21, INK);
        ui.output.setTextIsSelectable(true);
        ui.output.setMinHeight(dp(45));
        ui.output.setPadding(dp(6), dp(2), dp(6), dp(6));
        ui.persian(ui.output);
        card.addView(ui.output);
        ui.engineNote = ui.text(
                "عبارت\u200cهای سفر: عراقی آزمایشی · ترجمه\u0654 آزاد آفلاین: عربی عمومی؛ درک لهجه تضمین نشده است.",
                12, 0xFFFFE28B);
        // A polite live region makes accessibility services announce changes to the note without
        // interrupting.
        ui.engineNote.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.engineNote.setVisibility(View.VISIBLE);
        ui.persian(ui.engineNote);
        card.addView(ui.engineNote);

        LinearLayout playback = ui.row();
        // RTL direction makes the first button added, speak, appear at the right end, followed by
        // replay and stop.
        playback.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ui.speak = playbackButton("پخش", "speaker", CYAN);
        ui.replay = playbackButton("بازپخش", "history", INK);
        ui.stop = playbackButton("توقف", "stop", 0xFFFFAE94);
        for (Button button : new Button[]{ui.speak, ui.replay, ui.stop}) {
            // Zero width with weight 1 splits the row into three equal buttons, each with 3 dp
            // side margins.
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, -2, 1f);
            parameters.setMargins(dp(3), 0, dp(3), 0);
            playback.addView(button, parameters);
        }
        card.addView(playback);
        ui.status = ui.text("آماده", 12, MUTED);
        ui.status.setPadding(dp(6), dp(7), dp(6), 0);
        ui.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.persian(ui.status);
        card.addView(ui.status);
        ui.content.addView(card);
    }

    private void addActions() {
        ui.progress = ui.row();
        ui.progress.setGravity(Gravity.CENTER);
        ui.workingLogo = new TranslatorUi.OrbitLogo(ui.activity);
        ui.progress.addView(ui.workingLogo, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView working = ui.text("در حال پردازش…", 13, CYAN);
        working.setPadding(dp(8), 0, 0, 0);
        ui.progress.addView(working);
        // Hidden until processing starts; other code is expected to toggle ui.progress.
        ui.progress.setVisibility(View.GONE);
        ui.content.addView(ui.progress);

        LinearLayout actions = ui.row();
        actions.setGravity(Gravity.CENTER);
        ui.type = action("تایپ متن", "keyboard", 58);
        ui.record = action("صحبت کنید", "mic", 104);
        ui.history = action("تاریخچه", "history", 58);
        ui.weighted(actions, ui.type);
        // The record button has a fixed 142 dp width between two weighted buttons, so its 104 dp
        // circle stays the same size while the side buttons share the rest.
        actions.addView(ui.record, new LinearLayout.LayoutParams(dp(142), -2));
        ui.weighted(actions, ui.history);
        ui.content.addView(actions);

        ui.helper = ui.text("", 12, MUTED);
        ui.helper.setGravity(Gravity.CENTER);
        ui.content.addView(ui.helper);
        ui.phrases = ui.button("عبارت\u200cهای سفر", CYAN, PANEL);
        ui.phrases.setVisibility(View.VISIBLE);
        ui.content.addView(ui.phrases);
        ui.copyright = ui.text("", 10, MUTED);
        ui.copyright.setGravity(Gravity.CENTER);
        ui.copyright.setPadding(0, dp(9), 0, 0);
        ui.content.addView(ui.copyright);
    }

    private LinearLayout addNavigation(LinearLayout below) {
        LinearLayout navigation = column();
        View line = new View(ui.activity);
        line.setBackground(gradient(GradientDrawable.Orientation.LEFT_RIGHT, 0, BLUE, CYAN, BLUE));
        navigation.addView(line, new LinearLayout.LayoutParams(-1, dp(2)));
        LinearLayout row = ui.row();
        row.setPadding(dp(8), dp(2), dp(8), dp(2));
        Button home = navButton("خانه", "home", GOLD);
        // The home button scrolls the content back to the top.
        home.setOnClickListener(view -> scroll.smoothScrollTo(0, 0));
        ui.weighted(row, home);
        ui.navHistory = navButton("تاریخچه", "history", INK);
        // Forwards to ui.history, so the bottom bar and the action row share one history handler.
        ui.navHistory.setOnClickListener(view -> ui.history.performClick());
        ui.weighted(row, ui.navHistory);
        LinearLayout settingsSlot = column();
        settingsSlot.setGravity(Gravity.CENTER);
        ui.settings = ui.icon("settings", "تنظیمات", INK);
        settingsSlot.addView(ui.settings, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView settingsLabel = ui.text("تنظیمات", 12, INK);
        settingsLabel.setGravity(Gravity.CENTER);
        settingsLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The label forwards taps only while the settings icon is enabled, so disabling the icon
        // also disables its label. The label is hidden from accessibility because the icon already
        // carries the description.
        settingsLabel.setOnClickListener(view -> {
            if (ui.settings.isEnabled()) ui.settings.performClick();
        });
        settingsSlot.addView(settingsLabel);
        ui.weighted(row, settingsSlot);
        navigation.addView(row);
        below.addView(navigation, new LinearLayout.LayoutParams(-1, -2));
        return navigation;
    }

    /**
     * Forces LTR on every column so that child order and padding sides do not flip under an RTL
     * locale; RTL content sets its direction per view.
     */
    private LinearLayout column() {
        LinearLayout result = new LinearLayout(ui.activity);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        return result;
    }

    private LinearLayout card() {
        LinearLayout result = column();
        result.setPadding(dp(12), dp(4), dp(12), dp(10));
        result.setBackground(frame(22, PANEL, PANEL_LOW));
        return result;
    }

    private LinearLayout cardHeader(TextView label, ImageButton icon) {
        LinearLayout row = ui.row();
        View mark = new View(ui.activity);
        // A 5×27 dp vertical gold-to-orange bar with 3 dp corners marks the start of each card
        // header.
        mark.setBackground(gradient(GradientDrawable.Orientation.TOP_BOTTOM, dp(3), GOLD, 0xFFFF8A14));
        row.addView(mark, new LinearLayout.LayoutParams(dp(5), dp(27)));
        label.setTypeface(Typeface.create(ui.font, Typeface.BOLD));
        label.setPadding(dp(10), 0, dp(4), 0);
        label.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        ui.weighted(row, label);
        // 48 dp matches the minimum touch target size.
        row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return row;
    }

    private Button playbackButton(String text, String icon, int color) {
        Button button = ui.button(text, color, PANEL_LOW);
        button.setTextSize(13);
        button.setPadding(dp(5), dp(5), dp(5), dp(5));
        button.setCompoundDrawablesWithIntrinsicBounds(new TranslatorUi.Symbol(icon, color, dp(16)),
                null, null, null);
        return button;
    }

    private Button action(String text, String icon, int circle) {
        Button button = ui.button(text, INK, 0);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(13);
        button.setPadding(dp(3), dp(5), dp(3), dp(5));
        button.setCompoundDrawablePadding(dp(4));
        // The icon sits above the text; circle is the diameter in dp, 58 for side actions and 104
        // for record.
        button.setCompoundDrawablesWithIntrinsicBounds(null, new RoundIcon(icon, dp(circle), false), null, null);
        return button;
    }

    private Button navButton(String text, String icon, int color) {
        Button button = ui.button(text, color, 0);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(12);
        button.setCompoundDrawablesWithIntrinsicBounds(null, new TranslatorUi.Symbol(icon, color, dp(26)), null, null);
        return button;
    }

    /**
     * Static so other code can restore this look on ui.translate after changing it.
     */
    static void styleTranslate(TranslatorUi ui) {
        GradientDrawable shape = gradient(SLANT, ui.dp(14f), 0xFF57DDFF, 0xFF75F0EE);
        // Clearing the tint list stops a theme tint from recolouring the gradient.
        ui.translate.setBackgroundTintList(null);
        // With a null mask, the ripple is bounded by the rounded gradient shape underneath it.
        ui.translate.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape, null));
    }

    /**
     * Swaps in a new RoundIcon whose active flag selects the deeper orange-red face; the 104 dp
     * size matches the record button built in addActions.
     */
    static void styleRecord(TranslatorUi ui, boolean active) {
        ui.record.setBackgroundTintList(null);
        ui.record.setCompoundDrawablesWithIntrinsicBounds(null, new RoundIcon("mic", ui.dp(104f), active), null, null);
    }

    /**
     * Draws a cyan-blue gradient border with an inner gradient inset by 2 dp on each side.
     * Example: radius 22 gives 22 dp outer corners and 20 dp inner corners, so the 2 dp border
     * keeps an even width around the curve.
     */
    private Drawable frame(int radius, int base, int accent) {
        GradientDrawable outer = gradient(SLANT, dp(radius), BLUE, 0xFF00DEF3, 0xFF74F7EF);
        GradientDrawable inner = gradient(SLANT, dp(radius - 2), base, accent);
        LayerDrawable layer = new LayerDrawable(new Drawable[]{outer, inner});
        layer.setLayerInset(1, dp(2), dp(2), dp(2), dp(2));
        return layer;
    }

    private static GradientDrawable gradient(GradientDrawable.Orientation orientation,
                                             float radius, int... colors) {
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Draws a round action icon from a radial glow, a gradient ring, a filled face and a centred
     * glyph, all laid out inside a size×size square.
     */
    private static final class RoundIcon extends Drawable {
        private final GradientDrawable ring, face;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Shader glow;
        private final TranslatorUi.Symbol glyph;
        private final int size;

        RoundIcon(String type, int size, boolean active) {
            this.size = size;
            // "mic" selects the gold scheme; every other type uses the cyan panel scheme.
            boolean gold = type.equals("mic");
            ring = gradient(SLANT, 0, gold ? 0xFFFFFABA : CYAN, gold ? GOLD : BLUE);
            ring.setShape(GradientDrawable.OVAL);
            face = gold ? gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0,
                    active ? 0xFFFFB026 : 0xFFFFEC22, active ? 0xFFF23D0B : 0xFFFF6B02)
                    : gradient(SLANT, 0, PANEL, PANEL_LOW);
            face.setShape(GradientDrawable.OVAL);
            // The glow is transparent up to 67% of the radius, peaks at 82% and fades to nothing
            // at the edge. Example: size 104 puts the ring's outer edge at 43 of 52 px, about
            // 0.83, so the peak sits on the ring.
            glow = new RadialGradient(size / 2f, size / 2f, size / 2f,
                    new int[]{0x00000000, gold ? 0x80FF9A0A : 0x402CAFFF, 0x00000000},
                    new float[]{0.67f, 0.82f, 1.0f}, Shader.TileMode.CLAMP);
            glyph = new TranslatorUi.Symbol(type, gold ? INK : CYAN,
                    Math.round(size * (gold ? 0.44f : 0.48f)));
            // At least 1 px, so the ring stays visible at small sizes. Example: size 104 gives
            // line round(2.29)=2, inset round(8.84)=9, ring 9..95, face 11..93, glyph 46 px at
            // 29..75.
            int line = Math.max(1, Math.round(size * 0.022f));
            int inset = Math.round(size * 0.085f);
            ring.setBounds(inset, inset, size - inset, size - inset);
            face.setBounds(inset + line, inset + line, size - inset - line, size - inset - line);
            int icon = Math.round(size * (gold ? 0.44f : 0.48f));
            int iconInset = (size - icon) / 2;
            glyph.setBounds(iconInset, iconInset, iconInset + icon, iconInset + icon);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }

        /**
         * The child bounds are in local 0..size coordinates, so the canvas is shifted to the
         * icon's own bounds first. Drawing order puts the glow at the back and the glyph on top.
         */
        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            paint.setShader(glow);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            ring.draw(canvas);
            face.draw(canvas);
            glyph.draw(canvas);
            canvas.restore();
        }

        /**
         * Alpha is passed to the glow paint and all three child drawables.
         */
        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            ring.setAlpha(alpha);
            face.setAlpha(alpha);
            glyph.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            ring.setColorFilter(colorFilter);
            face.setColorFilter(colorFilter);
            glyph.setColorFilter(colorFilter);
        }

        /**
         * Reported as translucent because the glow and the area around the circles are
         * transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
