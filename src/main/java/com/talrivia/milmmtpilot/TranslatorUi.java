/*
 * Builds the translator screen in code and restyles it as the app's state changes. The constructor
 * reads the neon flag from the "interface" preferences, and build uses it: neon hands off to
 * NeonDashboard, otherwise the classic sky layout is built here. Each layout fills the shared
 * widget fields (root, languages, source, target, record, translate, progress and the rest).
 * setDirection, setWorking, skyButton and setTranslationPulse then restyle those same widgets, so
 * build must run before any of them. Drawing is custom: Symbol draws stroked icons on a 24-unit
 * grid, OrbitLogo draws a rotating two-arrow mark, and LandmarkHero draws a cropped, rounded hero
 * image.
 */
package com.talrivia.milmmtpilot;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class TranslatorUi {
    /**
     * Palette for the classic sky layout: blues for the banner and buttons, golds for the
     * translate button and swap pill, coral for stop, and ink and muted greys for text.
     */
    static final int BLUE = 0xFF1259B2;
    static final int SKY_BRIGHT = 0xFF226BC5;
    static final int SKY_DARK = 0xFF103E83;
    static final int GOLD = 0xFFFFD34E;
    static final int GOLD_BRIGHT = 0xFFFFE078;
    static final int GOLD_DARK = 0xFFEFB62D;
    static final int CORAL = 0xFFB43E35;
    static final int INK = 0xFF17384D;
    static final int SOFT = 0xFF536979;
    static final int MUTED = 0xFF536979;
    /**
     * Preference key under the "interface" file. A missing key reads as true, so the neon
     * appearance is the default.
     */
    private static final String NEON_APPEARANCE  = "neon_dashboard";
    private static final String GREEK_APPEARANCE = "greek_landmark_layout";
    static final int AQUA = 0xFF007880;
    static final int NAVY = 0xFF123951;
    /**
     * Background and default button fill of the classic layout. baseColor returns it when neither
     * neon, guided nor modern is set.
     */
    static final int BASE = BLUE;

    /**
     * Host activity: every view is created with it as context, and build installs its scroll view
     * as the activity's content view.
     */
    final android.app.Activity activity;
    final android.graphics.Typeface font;
    // The second face; the app bundles one font, so it is the same face.
    final android.graphics.Typeface font2;

    /**
     * Set equal to neon in the constructor. It decides between the classic gold pulse and the
     * dimming path in setTranslationPulse, and between the classic and rounded styles in
     * skyButton.
     */
    final boolean modern;

    // Dark "neon dashboard" appearance, stored in the "interface" preferences.
    final boolean neon;

    /**
     * Widgets filled in by whichever build path runs. The restyling methods dereference them
     * without null checks, except heroLogo in setWorking.
     */
    LinearLayout root, content, languages, progress;
    TextView status, helper, copyright, sourceLabel, targetLabel, output, engineNote;
    EditText input;
    Button source, target, record, translate, stop, speak, replay, type, history, phrases;
    Button navHistory;
    ImageButton swap, settings, edit, copy;
    OrbitLogo workingLogo, heroLogo;
    /**
     * Running gold tint animation on the translate button. setTranslationPulse keeps it so it can
     * cancel it before starting a new one or turning the pulse off.
     */
    ValueAnimator translationPulse;
    /**
     * Set false in the constructor, so the guided branches in the colour and styling methods are
     * not taken.
     */
    final boolean guided;

    /**
     * Loads the bundled font and reads the appearance flag once. neon and modern are final, so a
     * new flag only takes effect when a new instance is built.
     */
    TranslatorUi(android.app.Activity activity) {
        this.activity = activity;
        font = activity.getResources().getFont(R.font.vazirmatn_regular);
        font2 = font;
        guided = false;
        android.content.SharedPreferences p = activity.getSharedPreferences("interface", android.app.Activity.MODE_PRIVATE);
        // Defaults to true, so a fresh install with no stored choice shows the neon dashboard.
        neon = p.getBoolean(NEON_APPEARANCE, true);
        modern = neon;
    }
    /**
     * Stores the opposite of the current neon value, then recreates the activity so its new
     * TranslatorUi reads the flipped flag in the constructor. SharedPreferences apply updates the
     * in-memory copy at once, so the recreated instance sees the new value even before the disk
     * write finishes.
     */
    void switchAppearance() {
        activity.getSharedPreferences("interface", android.app.Activity.MODE_PRIVATE).edit().putBoolean(NEON_APPEARANCE, !neon).apply();
        activity.recreate();
    }
    /**
     * Neon wins over guided, and guided over modern. For example, with neon true the result is
     * NeonDashboard.NAVY whatever the other flags hold.
     */
    int baseColor() { return neon ? NeonDashboard.NAVY : (guided ? TurkishGuideUi.HEADER : (modern ? 0xFFF6F5EE : BASE)); }
    int accentColor() { return neon ? NeonDashboard.CYAN : (guided ? TurkishGuideUi.TEAL : (modern ? 0xFF21665B : BASE)); }

    /**
     * Converts density-independent pixels to pixels and rounds. For example, 48 dp at density 2.75
     * gives 132 px, and 17 dp at density 2.0 gives 34 px.
     */
    int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Label factory in the app font. Font padding is turned off so the Persian glyph boxes do not
     * add extra space above and below the line, and kerning is requested.
     */
    TextView text(String label, int size, int color) { TextView v=new TextView(activity); v.setText(label); v.setTextSize(size); v.setTextColor(color); v.setTypeface(font); v.setFallbackLineSpacing(false); v.setFontFeatureSettings("kern"); v.setIncludeFontPadding(false); return v; }

    /**
     * Filled rounded rectangle with its radius in raw pixels; callers pass dp(...) to get
     * density-aware corners. Colour 0 gives a transparent fill.
     */
    static GradientDrawable shape(int color, float radius) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(radius); return d; }

    // Square stroked icon drawn on a 24-unit grid; unknown names draw the settings gear.
    static final class Symbol extends Drawable {
        /**
         * The size given to the constructor becomes both the intrinsic size and the starting
         * bounds. The arrow shapes use a thicker 2.8 stroke so they stand out against the 1.8 of
         * the line icons.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final String name; final int size;
        /**
         * Bounds are set here so the drawable has a size even when a host does not call setBounds
         * first. Compound drawables and ImageButton both read the intrinsic size.
         */
        Symbol(String name,int color,int size){this.name=name;this.size=size;paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth((name.equals("left")||name.equals("right")||name.equals("swap"))?2.8f:1.8f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);setBounds(0,0,size,size);}
        /**
         * Alpha and colour filter go to the shared paint, so a host tinting or fading the icon
         * affects every stroke.
         */
        @Override public int getIntrinsicWidth(){return size;} @Override public int getIntrinsicHeight(){return size;} @Override public void setAlpha(int a){paint.setAlpha(a);} @Override public void setColorFilter(ColorFilter c){paint.setColorFilter(c);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        /**
         * Joins the points given as x,y pairs into one open path, from the first pair to the last.
         * For example, 3,11,12,3,21,11 draws the roof of the home icon as two strokes meeting at
         * 12,3.
         */
        void lines(Canvas c,float...pts){Path p=new Path();p.moveTo(pts[0],pts[1]);for(int i=2;i<pts.length;i+=2)p.lineTo(pts[i],pts[i+1]);c.drawPath(p,paint);}
        /**
         * Maps the 24-unit grid onto the current bounds. With 63 px bounds each unit is 2.625 px,
         * and because the scale also applies to the paint, stroke widths grow with the icon. An
         * unrecognised name falls into the default branch, which draws the gear: two circles and
         * eight ticks rotated 45 degrees apart.
         */
        @Override public void draw(Canvas c){c.save();c.translate(getBounds().left,getBounds().top);c.scale(getBounds().width()/24f,getBounds().height()/24f);switch(name){case "home":lines(c,3,11,12,3,21,11);lines(c,5,10,5,21,10,21,10,15,14,15,14,21,19,21,19,10);break;case "keyboard":c.drawRoundRect(2,5,22,19,2,2,paint);for(int y=9;y<=12;y+=3)for(int x=6;x<=18;x+=4)c.drawPoint(x,y,paint);lines(c,7,16,17,16);break;case "history":c.drawCircle(12,12,9,paint);lines(c,12,6,12,12,17,15);break;case "mic":c.drawRoundRect(9,2,15,15,3,3,paint);c.drawArc(6,7,18,19,0,180,false,paint);lines(c,12,19,12,23);lines(c,8,23,16,23);break;default:c.drawCircle(12,12,7,paint);c.drawCircle(12,12,3,paint);for(int i=0;i<8;i++){c.save();c.rotate(i*45,12,12);lines(c,12,2,12,5);c.restore();}break;case "swap":lines(c,3,7,21,7,16,2);lines(c,21,17,3,17,8,22);break;case "copy":c.drawRoundRect(8,7,21,22,2,2,paint);lines(c,16,2,4,2,3,3,3,17);break;case "stop":c.drawRoundRect(6,6,18,18,2,2,paint);break;case "speaker":lines(c,3,9,7,9,12,4,12,20,7,15,3,15,3,9);c.drawArc(9,7,19,17,-65,130,false,paint);c.drawArc(9,3,25,21,-65,130,false,paint);break;case "left":lines(c,21,12,3,12,9,6);lines(c,3,12,9,18);break;case "right":lines(c,3,12,21,12,15,6);lines(c,21,12,15,18);break;case "down":lines(c,5,8,12,15,19,8);break;case "edit":lines(c,4,16,17,3,21,7,8,20,3,21,4,16,8,20);break;}c.restore();}
    }

    static final class OrbitLogo extends View {
        /**
         * The paint and the arrow-head path are reused on every frame. angle is the current
         * rotation in degrees, written by the animator and read by onDraw.
         */
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Path head=new Path(); float angle; ValueAnimator animator;
        /**
         * Built once for the 64-unit grid used by onDraw, so the face gradient scales with the
         * canvas rather than being rebuilt on each size change.
         */
        private final Shader faceGradient = new LinearGradient(8f, 4f, 56f, 60f, 0xFFFAFDFF, 0xFFE0F4F5, android.graphics.Shader.TileMode.CLAMP);
        /**
         * Hidden from accessibility services, so the content description set here is not
         * announced.
         */
        OrbitLogo(Context c){super(c);setContentDescription("نشان دو پیکان مترجم");setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * Always cancels any running animator and resets the angle to 0 first, so repeated calls
         * never stack animators. A new one is started only when working is true and system
         * animations are enabled: a full turn every 1600 ms, repeated without end at a linear
         * rate. Otherwise the logo stays still at angle 0.
         */
        void setWorking(boolean working){if(animator!=null){animator.cancel();animator=null;}angle=0;if(working&&android.animation.ValueAnimator.areAnimatorsEnabled()){animator=ValueAnimator.ofFloat(0,360);animator.setDuration(1600);animator.setRepeatCount(ValueAnimator.INFINITE);animator.setInterpolator(new LinearInterpolator());animator.addUpdateListener(v->{angle=(float)v.getAnimatedValue();invalidate();});animator.start();}invalidate();}
        /**
         * Stops the infinite animator when the view leaves the window, so it does not keep
         * invalidating a detached view.
         */
        @Override protected void onDetachedFromWindow(){setWorking(false);super.onDetachedFromWindow();}
        /**
         * Fits a 64-unit square in the middle of the view. For a 100x60 view the scale is 60/64 =
         * 0.9375 and the x shift is (100-60)/2 = 20. The outer save undoes the fit and the inner
         * one undoes the spin. The loop runs twice: first a BASE arc from -154 to -22 degrees on a
         * radius-20 circle, then the same shape in AQUA after a 180-degree turn, giving two arrows
         * chasing each other. The head is a triangle at the arc's end, about (50.5, 24.5), whose
         * tip points along the tangent (px, py).
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();float scale=Math.min(getWidth(),getHeight())/64f;canvas.translate((getWidth()-64f*scale)/2f,(getHeight()-64f*scale)/2f);canvas.scale(scale,scale);p.setStyle(Paint.Style.FILL);p.setColor(0x24123951);canvas.drawCircle(32,33,30,p);p.setColor(0xFFFFFFFF);p.setShader(faceGradient);canvas.drawCircle(32,31,29,p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.2f);p.setColor(0xFFB6E0E7);canvas.drawCircle(32,31,28.5f,p);canvas.save();canvas.rotate(angle,32,32);for(int r=0;r<2;r++){p.setColor(r==0?BASE:TranslatorUi.AQUA);p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeWidth(7);canvas.drawArc(12,12,52,52,-154,132,false,p);float rd=(float)Math.toRadians(-22);float x=32+20*(float)Math.cos(rd),y=32+20*(float)Math.sin(rd),px=-(float)Math.sin(rd),py=(float)Math.cos(rd);head.reset();head.moveTo(x+7*px,y+7*py);head.lineTo(x-4*px+7*(float)Math.cos(rd),y-4*py+7*(float)Math.sin(rd));head.lineTo(x-4*px-7*(float)Math.cos(rd),y-4*py-7*(float)Math.sin(rd));head.close();p.setStyle(Paint.Style.FILL);canvas.drawPath(head,p);canvas.rotate(180,32,32);}canvas.restore();canvas.restore();}
    }

    static final class LandmarkHero extends View {
        /**
         * Crop rectangle used only for an 832x1248 bitmap: 774 wide by 521 tall. Its width also
         * scales the corner radius for every bitmap.
         */
        static final Rect MOCKUP=new Rect(29,121,803,642);
        final Bitmap image; final Rect source; final RectF destination=new RectF();
        final Path clip=new Path(); final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * The image is decoded once when the view is created. An exactly 832x1248 bitmap is
         * cropped to MOCKUP; any other size is drawn whole.
         */
        LandmarkHero(Context context){super(context);image=BitmapFactory.decodeResource(getResources(),LanguagePair.HERO);source=image.getWidth()==832&&image.getHeight()==1248?MOCKUP:new Rect(0,0,image.getWidth(),image.getHeight());setContentDescription("برج آزادی و برج میلاد تهران، حرم\u200cهای طلایی کربلا و نجف و بنای یادبود بغداد");}
        /**
         * Takes the offered width and derives the height from the crop's aspect ratio. With the
         * MOCKUP crop, a 1080 px width asks for 1080*521/774, about 727 px. resolveSize still lets
         * the parent's constraints cap both values.
         */
        @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){int width=MeasureSpec.getSize(widthMeasureSpec),height=Math.round(width*(float)source.height()/source.width());setMeasuredDimension(resolveSize(width,widthMeasureSpec),resolveSize(height,heightMeasureSpec));}
        /**
         * Rebuilds the clip on every resize so the corners scale with the width: 60 units per 774,
         * about 84 px at a width of 1080.
         */
        @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){destination.set(0,0,width,height);float radius=60f*width/MOCKUP.width();clip.reset();clip.addRoundRect(destination,radius,radius,Path.Direction.CW);}
        /**
         * The source rectangle is stretched into the full view bounds, and the saved state is
         * restored so the clip does not leak to later drawing.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.clipPath(clip);canvas.drawBitmap(image,source,destination,paint);canvas.restore();}
    }

    static final class SkyPattern extends Drawable {
        /**
         * The gradients depend on the bounds, so they are built in onBoundsChange and stay null
         * until the first non-empty bounds arrive.
         */
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private Shader sky,sun;
        /**
         * Empty bounds are skipped, which leaves any earlier shaders in place. The sun glow is
         * centred on the top-right corner with a radius of 80 percent of the width. It is kept at
         * least 1 px because RadialGradient rejects a radius of zero or less.
         */
        @Override protected void onBoundsChange(Rect b){super.onBoundsChange(b);if(b.isEmpty())return;sky=new LinearGradient(b.left,b.top,b.left,b.bottom,0xFFE6F4FB,0xFFF6F3EC,Shader.TileMode.CLAMP);sun=new RadialGradient(b.right,b.top,Math.max(1,b.width()*.8f),0x99FFE3AE,0x00FFE3AE,Shader.TileMode.CLAMP);}
        /**
         * The vertical sky gradient is painted first, then the translucent sun glow over it. The
         * shader is cleared afterwards so the shared paint carries no state into the next draw.
         */
        @Override public void draw(Canvas c){Rect b=getBounds();if(b.isEmpty())return;p.setShader(sky);c.drawRect(b,p);p.setShader(sun);c.drawRect(b,p);p.setShader(null);}
        /**
         * Alpha and colour filters are ignored, and the drawable reports itself as opaque because
         * the sky gradient covers every pixel of the bounds.
         */
        @Override public void setAlpha(int a){}@Override public void setColorFilter(ColorFilter c){}@Override public int getOpacity(){return PixelFormat.OPAQUE;}
    }

    /**
     * Replaces the view's whole background with a flat rounded rectangle, dropping any ripple or
     * state list it had before.
     */
    void rounded(View v, int color, int radiusDp){ v.setBackground(shape(color, dp(radiusDp))); }

    // Rounded, ripple-backed button in the app font.
    Button button(String label, int textColor, int fill) {
        // All caps is turned off because case mapping means nothing for Persian and Arabic labels.
        Button b = new Button(activity); b.setText(label); b.setTextSize(14); b.setTextColor(textColor); b.setAllCaps(false);
        // The 48 dp minimum keeps a standard touch target while the zero minimum width lets
        // buttons shrink in weighted rows. The ripple has no mask layer, so its reach is set by
        // the rounded fill under it.
        b.setIncludeFontPadding(false); b.setFallbackLineSpacing(false); b.setTypeface(android.graphics.Typeface.create(font, android.graphics.Typeface.BOLD)); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(12),dp(6),dp(12),dp(6)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x224888AA), shape(fill, dp(22)), null)); return b;
    }

    // Applies a diagonal gradient to a button under a ripple.
    void gradientButton(Button b, int start, int end) {
        // Corner radius matches skyButton's 17 dp, so gradient and state-list buttons line up side
        // by side.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        g.setCornerRadius(dp(17));
        // A thin translucent rim gives the button some depth without a shadow.
        g.setStroke(dp(1), 0x668CDFFF);
        // Clear the theme's default tint so the gradient itself shows.
        b.setBackgroundTintList(null);
        // The gradient becomes the ripple's content layer, so touch feedback draws over it in
        // translucent white.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), g, null));
    }

    /**
     * Returns the record button to its idle look after recording. In neon mode the false argument
     * asks NeonDashboard for the idle style; otherwise skyButton decides.
     */
    void restoreRecord() {
        if (neon) { NeonDashboard.styleRecord(this, false); }
        else skyButton(record);
    }

    /**
     * Styles any action button. In neon mode the translate button gets its own style and every
     * other button gets the idle record style. The guided and modern paths come next; the fallback
     * is the classic gold or blue state list.
     */
    void skyButton(Button b) {
        // Returns right after the neon styling, so none of the classic state lists are built in
        // neon mode.
        if (neon) { if (b == translate) NeonDashboard.styleTranslate(this); else NeonDashboard.styleRecord(this, false); return; }
        if (guided) { TurkishGuideUi.styleAction(this, b); return; }
        if (modern) { rounded(b,accentColor(),15); return; }
        // Only the translate button gets the gold scheme; every other button passed in gets the
        // blue one.
        boolean translatePrimary = b == translate;
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{translatePrimary?GOLD:BASE, translatePrimary?0xFFF4BD35:0xFF104A99}); base.setCornerRadius(dp(17));
        // StateListDrawable takes the first state set that matches, so pressed and focused come
        // before the empty set. The empty set matches any state and must stay last, or the bright
        // shapes would never show.
        StateListDrawable states = new StateListDrawable(); states.addState(new int[]{android.R.attr.state_pressed}, shape(translatePrimary?GOLD_BRIGHT:SKY_BRIGHT, dp(17)));
        // The tint is cleared so a leftover pulse tint from setTranslationPulse does not colour
        // the new state list.
        states.addState(new int[]{android.R.attr.state_focused}, shape(translatePrimary?GOLD_BRIGHT:SKY_BRIGHT, dp(17))); states.addState(new int[]{}, base); b.setBackgroundTintList(null); b.setBackground(states);
    }

    /**
     * The old animator is cancelled first and skyButton restores the idle style before any new
     * pulse starts. This makes it safe to call several times in a row with either value.
     */
    void setTranslationPulse(boolean active) {
        if (translationPulse != null) { translationPulse.cancel(); translationPulse = null; }
        skyButton(translate);
        // Classic path: active tints the button bright gold and, if animations are on, swings the
        // tint between GOLD_BRIGHT and GOLD_DARK over 1100 ms, reversing each time and never
        // ending. With animations off it stays flat bright gold. When inactive, the skyButton call
        // above has already cleared the tint.
        if (!modern) {
            if (active) {
                translate.setBackgroundTintList(ColorStateList.valueOf(GOLD_BRIGHT));
                if (ValueAnimator.areAnimatorsEnabled()) {
                    translationPulse = ValueAnimator.ofArgb(GOLD_BRIGHT, GOLD_DARK); translationPulse.setDuration(1100);
                    translationPulse.setRepeatMode(ValueAnimator.REVERSE); translationPulse.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                    // ofArgb blends the colour channels, so the animated value is a packed colour
                    // int that can be cast and used as a tint directly.
                    translationPulse.setRepeatCount(ValueAnimator.INFINITE); translationPulse.addUpdateListener(a -> translate.setBackgroundTintList(ColorStateList.valueOf((int)a.getAnimatedValue()))); translationPulse.start();
                }
            }
            return;
        }
        // Non-classic path: instead of pulsing, the button is dimmed to 65 percent while active
        // and back to full opacity otherwise.
        translate.setAlpha(active ? .65f : 1f);
    }

    void setDirection(boolean persianToArabic) {
        copyright.setText(persianToArabic ? "© آرش رحمان · تمامی حقوق محفوظ است." : "© آرش رحمان · جميع الحقوق محفوظة.");
        // Explicit direction prevents the locale from reordering the mixed string.
        copyright.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
        // The row is left-to-right, so with persianToArabic the order is target, swap, source. The
        // source language then sits on the right, and the left arrow points from it towards the
        // target. Clearing the row first keeps repeated calls from adding the same child views
        // twice.
        languages.removeAllViews(); weighted(languages, persianToArabic ? target : source); languages.addView(swap, new LinearLayout.LayoutParams(dp(48),dp(48))); weighted(languages, persianToArabic ? source : target);
        if (neon) {
            // In neon mode source is always the highlighted pill and the descriptions take each
            // button's current label. So whichever language the caller has put on source is
            // announced as the source language.
            source.setTextColor(NeonDashboard.CYAN); target.setTextColor(NeonDashboard.INK);
            source.setContentDescription("زبان مبدأ، " + source.getText());
            target.setContentDescription("زبان مقصد، " + target.getText());
            source.setSelected(true); target.setSelected(false);
            swap.setImageDrawable(new Symbol("swap", NeonDashboard.CYAN, dp(28)));
            return;
        }
        if (guided) { TurkishGuideUi.styleDirection(this, persianToArabic); return; }
        // Classic and modern styling: source always gets the accent pill with a stroke (gold in
        // classic) and white text, while target gets a plain pill. Each background is wrapped in a
        // white ripple.
        source.setTextColor(0xFFFFFFFF); target.setTextColor(modern?accentColor():0xFFFFFFFF); source.setSelected(true); target.setSelected(false);
        GradientDrawable selected=shape(accentColor(),dp(16)); selected.setStroke(dp(1),modern?accentColor():GOLD); source.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),selected,null));
        target.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),shape(modern?0xFFE8F1E9:BASE,dp(16)),null));
        // Arrow direction follows the reading direction: left for Persian to Arabic, right for the
        // reverse, matching the pill order set above.
        swap.setImageDrawable(new Symbol(persianToArabic?"left":"right",NAVY,dp(28)));
    }

    /**
     * Shows or hides the progress row and starts or stops both logos together. heroLogo is checked
     * for null because it is the only one of these fields the call guards.
     */
    void setWorking(boolean working) { progress.setVisibility(working ? android.view.View.VISIBLE : android.view.View.GONE); workingLogo.setWorking(working); if (heroLogo!=null) heroLogo.setWorking(working); }

    /**
     * Square icon button: the 24 dp glyph plus 12 dp padding on each side gives a 48 dp touch
     * target. The ripple sits over a transparent rounded shape, so no fill shows until the icon is
     * pressed.
     */
    ImageButton icon(String name,String description,int color){ImageButton b=new ImageButton(activity);b.setImageDrawable(new Symbol(name,color,dp(24)));b.setContentDescription(description);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2288AAAA),shape(0,dp(24)),null));b.setPadding(dp(12),dp(12),dp(12),dp(12));return b;}

    // Empty spacer of the given height in dp.
    void gap(LinearLayout parent, int heightDp){View v=new View(activity);parent.addView(v,new LinearLayout.LayoutParams(1,dp(heightDp)));}

    // A thin hairline used to separate sections without adding weight.
    void line(LinearLayout parent){View v=new View(activity);v.setBackgroundColor(0xFFDAE4ED);parent.addView(v,new LinearLayout.LayoutParams(-1,dp(1)));}

    // Horizontal row with a fixed left-to-right layout direction.
    LinearLayout row(){LinearLayout r=new LinearLayout(activity);r.setGravity(Gravity.CENTER_VERTICAL);r.setOrientation(LinearLayout.HORIZONTAL);r.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);return r;}

    /**
     * Zero width with weight 1 splits the row's free width evenly between all children added this
     * way, each wrapping its height.
     */
    void weighted(LinearLayout parent,android.view.View child){parent.addView(child,new LinearLayout.LayoutParams(0,-2,1));}

    // Right-to-left layout and text direction for Persian text.
    void persian(TextView t){t.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);t.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);t.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);}

    /**
     * Builds the whole screen and returns root, the inner vertical column; the scroll view around
     * it becomes the activity's content view. Neon mode hands the work to NeonDashboard, and the
     * guided and modern checks come before the classic layout built below.
     */
    LinearLayout build(){
        if (neon) return new NeonDashboard(this).build();
        if (guided) return TurkishGuideUi.build(this);
        if (modern) return buildGarden();
        // Fill-viewport makes the column stretch to at least the screen height when its content is
        // short. Forcing a left-to-right layout keeps rows in their built order under a Persian
        // locale.
        ScrollView s=new ScrollView(activity); s.setFillViewport(true); s.setBackgroundColor(BASE); s.setClipToPadding(true); root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR); s.addView(root); activity.setContentView(s);
        // Pad the content by the system bars, display cutout and keyboard.
        s.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30 and later, system bars, display cutout and the on-screen keyboard are
            // merged into one padding, and CONSUMED stops the children from applying the same
            // insets again.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets b = insets.getInsets(android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout() | android.view.WindowInsets.Type.ime());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return android.view.WindowInsets.CONSUMED;
            } else {
                // Before API 30 there is no typed insets call, so the combined system window
                // insets are used and then consumed.
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
        // Posted so the inset request runs after the scroll view is attached and the listener
        // above is in place.
        s.post(s::requestApplyInsets);

        FrameLayout top=new FrameLayout(activity); top.setBackgroundColor(BASE); LinearLayout banner=new LinearLayout(activity); banner.setOrientation(LinearLayout.VERTICAL); banner.setPadding(dp(16),dp(6),dp(16),dp(6)); banner.setGravity(Gravity.CENTER_HORIZONTAL); top.addView(banner,new FrameLayout.LayoutParams(-1,-2));
        // With no hero resource the host only gets a 60 dp minimum height, so the logo overlaid at
        // its top still has room.
        FrameLayout heroHost=new FrameLayout(activity); if (LanguagePair.HERO!=0){heroHost.addView(new LandmarkHero(activity),new FrameLayout.LayoutParams(-1,-2));}else{heroHost.setMinimumHeight(dp(60));}
        // The 48 dp hero logo floats centred over the top of the hero image, 6 dp down.
        heroLogo=new OrbitLogo(activity); FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.TOP|Gravity.CENTER_HORIZONTAL); hp.topMargin=dp(6); heroHost.addView(heroLogo,hp); LinearLayout.LayoutParams hs=new LinearLayout.LayoutParams(-1,-2); hs.topMargin=dp(2); hs.bottomMargin=dp(8); banner.addView(heroHost,hs);
        // A polite live region lets screen readers announce status changes without interrupting
        // speech already in progress.
        status=text("آماده",11,0xFFFFFFFF); status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); banner.addView(status,new LinearLayout.LayoutParams(-1,-2));

        // The language row keeps its first source, swap, target order only until setDirection
        // rebuilds it.
        gap(banner, 2); rounded(languages=row(),0xFFE1EDF2,20); languages.setPadding(dp(4),dp(4),dp(4),dp(4));
        // Target's fill of 0 makes it transparent, so the light pill behind the row shows through.
        // The swap button gets a gold pill with a darker 2 dp stroke.
        source=button("فارسی", 0xFFFFFFFF, BASE); target=button("العربية", NAVY, 0); swap=icon("swap","تغییر جهت ترجمه",NAVY); swap.setPadding(dp(10),dp(10),dp(10),dp(10)); GradientDrawable sp=shape(GOLD,dp(16)); sp.setStroke(dp(2),0xFFDC9F13); swap.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF),sp,null));
        weighted(languages,source);
        languages.addView(swap,new LinearLayout.LayoutParams(dp(48),dp(48)));
        weighted(languages,target);
        banner.addView(languages);
        // Created here but added later, at the end of the bottom navigation row.
        settings=icon("settings","تنظیمات",BASE);
        root.addView(top);

        content=new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(10),dp(10),dp(10),dp(8));
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFAF8F2, 0xFFF6F3EC});
        panel.setCornerRadius(dp(22));
        content.setBackground(panel);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(-1,-2); contentLp.setMargins(dp(8),dp(2),dp(8),dp(8));
        root.addView(content, contentLp);

        LinearLayout textCard=new LinearLayout(activity); textCard.setOrientation(LinearLayout.VERTICAL); textCard.setPadding(dp(12),0,dp(12),dp(4)); GradientDrawable cardBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFFFFFFFF,0xFFE8F6FF}); cardBg.setCornerRadius(dp(20)); cardBg.setStroke(dp(1),0xFFC9DFE9); textCard.setBackground(cardBg); textCard.setElevation(dp(2)); content.addView(textCard);
        LinearLayout sourceHead=row(); sourceLabel=text("اینجا می\u200cتوانید فارسی تایپ کنید",12,MUTED); persian(sourceLabel); weighted(sourceHead,sourceLabel); edit=icon("edit","ویرایش متن",AQUA); sourceHead.addView(edit,new LinearLayout.LayoutParams(dp(48),dp(48))); textCard.addView(sourceHead);
        // Multi-line text input is limited to 1 to 4 visible lines. The generated id lets the
        // label be linked to the field for accessibility.
        input=new EditText(activity); input.setTextSize(15); input.setTypeface(font); input.setIncludeFontPadding(false); input.setFallbackLineSpacing(false); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setHint(""); input.setBackgroundColor(0); input.setPadding(dp(4),0,dp(4),dp(8)); input.setMinLines(1); input.setMinHeight(dp(42)); input.setMaxLines(4); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE); persian(input); input.setFocusableInTouchMode(true); input.setId(android.view.View.generateViewId()); sourceLabel.setLabelFor(input.getId()); textCard.addView(input,new LinearLayout.LayoutParams(-1,-2));

        // The target label is hidden here and made visible again further down, together with its
        // heading flag.
        gap(content, 12); LinearLayout outputCard=new LinearLayout(activity); outputCard.setOrientation(LinearLayout.VERTICAL); outputCard.setPadding(dp(12),dp(10),dp(12),dp(4)); GradientDrawable card=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFFFFFDF8,0xFFFFEFD4}); card.setCornerRadius(dp(20)); card.setStroke(dp(1),0xFFDFCBA6); outputCard.setBackground(card); outputCard.setElevation(dp(2)); persian(targetLabel=text("ترجمه\u0654 عربی",12,MUTED)); targetLabel.setVisibility(android.view.View.GONE); outputCard.addView(targetLabel,new LinearLayout.LayoutParams(-1,-2));
        // First-strong direction follows the first strong character of the result, while the
        // right-to-left layout keeps start alignment on the right.
        output=text("ترجمه اینجا نمایش داده می\u200cشود",15,MUTED); output.setTextIsSelectable(true); output.setMinLines(1); output.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL); output.setGravity(Gravity.START); output.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG); outputCard.addView(output,new LinearLayout.LayoutParams(-1,-2));
        gap(outputCard, 4); persian(engineNote=text("عبارت\u200cهای سفر: عراقی آزمایشی · ترجمه\u0654 آزاد آفلاین: عربی عمومی؛ درک لهجه تضمین نشده است.",11,MUTED)); engineNote.setVisibility(android.view.View.VISIBLE); outputCard.addView(engineNote);
        // Replay starts hidden. Speak and replay share the row's width by weight, and the copy
        // icon keeps a fixed 48 dp.
        LinearLayout reading=row(); speak=button("پخش", 0xFFFFFFFF, BASE); speak.setCompoundDrawablesWithIntrinsicBounds(new Symbol("speaker",0xFFFFFFFF,dp(23)),null,null,null);speak.setCompoundDrawablePadding(dp(8)); weighted(reading,speak); replay=button("بازپخش", BASE, 0); replay.setVisibility(android.view.View.GONE); weighted(reading,replay); reading.addView(copy=icon("copy","کپی ترجمه",AQUA),new LinearLayout.LayoutParams(dp(48),dp(48))); outputCard.addView(reading);
        content.addView(outputCard);

        // The progress row starts hidden and is shown through setWorking. workingLogo must exist
        // before setWorking is called, which is why it is created here.
        gap(content, 12); progress=row(); progress.setGravity(Gravity.CENTER); rounded(progress,0xFFDFF3F4,16); workingLogo=new OrbitLogo(activity); progress.addView(workingLogo,new LinearLayout.LayoutParams(dp(32),dp(32))); TextView progressText=text("در حال پردازش…",12,NAVY); progressText.setPadding(dp(8),0,dp(8),0); progress.addView(progressText); progress.setVisibility(android.view.View.GONE); LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(-1,dp(44)); progressLp.bottomMargin = dp(10); content.addView(progress, progressLp);

        // restoreRecord runs only after record is assigned, because skyButton reads the field.
        record=button("صحبت کنید", 0xFFFFFFFF, BASE); record.setTextSize(17); record.setCompoundDrawablesWithIntrinsicBounds(new Symbol("mic",0xFFFFFFFF,dp(24)),null,null,null); record.setCompoundDrawablePadding(dp(10)); restoreRecord(); content.addView(record,new LinearLayout.LayoutParams(-1,dp(52)));
        // skyButton compares against the translate field, so it has to be assigned first to get
        // the gold style.
        translate=button("ترجمه و پخش صدا", NAVY, GOLD); translate.setCompoundDrawablesWithIntrinsicBounds(new Symbol("swap",NAVY,dp(22)),null,null,null); translate.setCompoundDrawablePadding(dp(8)); skyButton(translate); translate.setVisibility(android.view.View.VISIBLE); LinearLayout.LayoutParams translateLp = new LinearLayout.LayoutParams(-1,dp(50)); translateLp.topMargin = dp(10); content.addView(translate, translateLp);
        phrases=button("عبارت\u200cهای سفر عراق · آزمایشی", AQUA, 0); phrases.setVisibility(android.view.View.VISIBLE); content.addView(phrases,new LinearLayout.LayoutParams(-1,dp(48)));
        helper=text("یک ضربه برای شروع، یک ضربه برای توقف",10,MUTED); helper.setGravity(Gravity.CENTER); helper.setPadding(0,dp(5),0,dp(5)); content.addView(helper);
        // Stop starts hidden; the same coral text is used for stop in both layouts.
        stop=button("توقف",CORAL,0); stop.setVisibility(android.view.View.GONE); content.addView(stop,new LinearLayout.LayoutParams(-1,dp(48)));

        // Accessibility: the output is tagged as Arabic and the engine note is a
        // polite live region.
        output.setSaveEnabled(false); input.setSaveEnabled(false); output.setTextLocale(java.util.Locale.forLanguageTag("ar")); engineNote.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); engineNote.setTextSize(13);
        // setSaveEnabled(false) above means the framework does not restore the text fields'
        // contents when the activity is recreated, for example after switchAppearance.
        targetLabel.setVisibility(android.view.View.VISIBLE); targetLabel.setAccessibilityHeading(true);
        // Let button heights wrap so Persian glyphs are not clipped.
        for (Button b : new Button[]{record, translate, phrases, stop}) b.getLayoutParams().height = -2;
        progress.getLayoutParams().height = -2; status.setTextSize(13); helper.setTextSize(12);

        // Bottom row: type, history and settings.
        LinearLayout nav=row();
        type=button("تایپ متن", AQUA, 0xFFCCEFEB); type.setCompoundDrawablesWithIntrinsicBounds(new Symbol("keyboard",AQUA,dp(21)),null,null,null);
        history=button("تاریخچه", AQUA, 0xFFCCEFEB); history.setCompoundDrawablesWithIntrinsicBounds(new Symbol("history",AQUA,dp(21)),null,null,null);
        weighted(nav,type);
        // A 10 dp empty view keeps the two weighted buttons apart; it is excluded from the weight
        // split because it has no weight.
        nav.addView(new android.view.View(activity),new LinearLayout.LayoutParams(dp(10),1));
        weighted(nav,history);
        nav.addView(settings,new LinearLayout.LayoutParams(dp(48),dp(48)));
        type.setTextSize(12); history.setTextSize(12);
        content.addView(nav);
        // Single line, auto-sized from 10 sp down to 8 sp in 1 sp steps, so the text shrinks
        // instead of wrapping. The text itself is set by setDirection.
        copyright=text("",10,MUTED); copyright.setMaxLines(1); copyright.setAutoSizeTextTypeUniformWithConfiguration(8,10,1,android.util.TypedValue.COMPLEX_UNIT_SP); copyright.setGravity(Gravity.CENTER); copyright.setPadding(dp(4),dp(8),dp(4),0); content.addView(copyright,new LinearLayout.LayoutParams(-1,-2));
        // Focus the content instead of the text field so the keyboard stays closed.
        content.setFocusableInTouchMode(true); content.requestFocus(); return root;
    }

    // Light "garden" layout used by the modern appearance.
    LinearLayout buildGarden() {
        // Read once so every element of this layout shares the same accent colour.
        final int accent = accentColor();
        // Same inset handling as the classic layout: typed insets on API 30 and later, system
        // window insets before that.
        ScrollView s=new ScrollView(activity); s.setFillViewport(true); s.setBackgroundColor(baseColor()); root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16),dp(12),dp(16),dp(12)); s.addView(root); activity.setContentView(s); s.setOnApplyWindowInsetsListener((v,insets)->{if(android.os.Build.VERSION.SDK_INT>=30){android.graphics.Insets b=insets.getInsets(android.view.WindowInsets.Type.systemBars()|android.view.WindowInsets.Type.displayCutout()|android.view.WindowInsets.Type.ime());v.setPadding(b.left,b.top,b.right,b.bottom);return android.view.WindowInsets.CONSUMED;}v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets.consumeSystemWindowInsets();}); s.post(s::requestApplyInsets);
        // The title takes the remaining width between the settings icon on the left and the 38 dp
        // logo on the right.
        LinearLayout topbar=row(); settings=icon("settings","تنظیمات",accent); topbar.addView(settings,new LinearLayout.LayoutParams(dp(48),dp(48))); TextView title=text(activity.getString(R.string.app_name),20,0xFF153D39); title.setTypeface(android.graphics.Typeface.create(font,android.graphics.Typeface.BOLD)); persian(title); weighted(topbar,title); heroLogo=new OrbitLogo(activity); LinearLayout.LayoutParams hl=new LinearLayout.LayoutParams(dp(38),dp(38)); hl.setMarginStart(dp(10)); topbar.addView(heroLogo,hl); root.addView(topbar);
        // The hero is centre-cropped to 152 dp tall. Clip-to-outline uses the rounded background's
        // outline to round the image's corners.
        if (LanguagePair.HERO!=0){ImageView image=new ImageView(activity);image.setImageResource(LanguagePair.HERO);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setContentDescription("برج آزادی و برج میلاد تهران، حرم\u200cهای طلایی کربلا و نجف و بنای یادبود بغداد");rounded(image,0xFFE8F1E9,20);image.setClipToOutline(true);LinearLayout.LayoutParams il=new LinearLayout.LayoutParams(-1,dp(152));il.topMargin=dp(8);il.bottomMargin=dp(12);root.addView(image,il);}

        // Language pills; setDirection places them in the row.
        rounded(languages=row(),0xFFE8F1E9,18); languages.setPadding(dp(5),dp(5),dp(5),dp(5));
        // Source and target are created but not put in the row here; setDirection adds them in
        // direction order.
        source=button("فارسی",0xFFFFFFFF,accent); target=button("العربية",accent,0xFFE8F1E9);
        // The swap icon gets the default transparent ripple background from icon, unlike the gold
        // pill of the classic layout.
        swap=icon("swap","تغییر جهت ترجمه",accent); root.addView(languages,new LinearLayout.LayoutParams(-1,-2));
        gap(root,12);

        content=new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); root.addView(content,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout search=new LinearLayout(activity); search.setOrientation(LinearLayout.VERTICAL); search.setPadding(dp(17),dp(10),dp(17),dp(14)); rounded(search,0xFFFFFEFA,22); content.addView(search);
        LinearLayout sourceHead=row(); persian(sourceLabel=text("متن شما",12,0xFF637873)); weighted(sourceHead,sourceLabel); edit=icon("edit","ویرایش متن",accent); sourceHead.addView(edit,new LinearLayout.LayoutParams(dp(48),dp(48))); search.addView(sourceHead);
        input=new EditText(activity); input.setTypeface(font); input.setTextSize(16); input.setTextColor(0xFF153D39); input.setHintTextColor(0xFF637873); input.setBackgroundColor(0); input.setPadding(0,dp(4),0,dp(8)); input.setMinHeight(dp(64)); input.setMinLines(2); input.setMaxLines(5); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE); persian(input); input.setId(android.view.View.generateViewId()); sourceLabel.setLabelFor(input.getId()); search.addView(input,new LinearLayout.LayoutParams(-1,-2));

        // Record and translate side by side.
        LinearLayout actions=row(); record=button("صحبت کنید",0xFFFFFFFF,accent); record.setCompoundDrawablesWithIntrinsicBounds(new Symbol("mic",0xFFFFFFFF,dp(20)),null,null,null); record.setCompoundDrawablePadding(dp(6)); translate=button("ترجمه",0xFFFFFFFF,accent);
        // Weights 1 and 1.2 give translate about 1.2/2.2, roughly 55 percent, of the row's width
        // left after its 8 dp start margin.
        actions.addView(record,new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout.LayoutParams translateLp=new LinearLayout.LayoutParams(0,-2,1.2f);
        translateLp.setMarginStart(dp(8));
        actions.addView(translate,translateLp);
        search.addView(actions);
        helper=text("یک ضربه برای شروع",11,0xFF637873); helper.setGravity(Gravity.CENTER); helper.setPadding(0,dp(8),0,0); search.addView(helper);

        gap(content,12); LinearLayout outputCard=new LinearLayout(activity); outputCard.setOrientation(LinearLayout.VERTICAL); outputCard.setPadding(dp(17),dp(10),dp(17),dp(14)); rounded(outputCard,0xFFEAF2E9,22); content.addView(outputCard);
        LinearLayout outputHead=row(); persian(targetLabel=text("ترجمه\u0654 عربی",12,0xFF637873)); weighted(outputHead,targetLabel); copy=icon("copy","کپی ترجمه",accent); outputHead.addView(copy,new LinearLayout.LayoutParams(dp(48),dp(48))); outputCard.addView(outputHead);
        output=text("ترجمه اینجا نمایش داده می\u200cشود",18,0xFF153D39); output.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG); output.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL); output.setGravity(Gravity.START); output.setTextIsSelectable(true); output.setMinHeight(dp(65)); output.setPadding(0,dp(5),0,dp(9)); outputCard.addView(output,new LinearLayout.LayoutParams(-1,-2));
        persian(engineNote=text("عبارت\u200cهای سفر: عراقی آزمایشی · ترجمه\u0654 آزاد آفلاین: عربی عمومی؛ درک لهجه تضمین نشده است.",11,0xFF637873)); engineNote.setVisibility(android.view.View.VISIBLE); outputCard.addView(engineNote);
        // A right-to-left row puts speak on the right, then replay, then stop. The three fixed 49
        // dp buttons share the width equally, and single-line labels keep long text from raising
        // the row's height.
        LinearLayout audio=row(); audio.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL); speak=button("پخش",0xFFFFFFFF,accent); replay=button("بازپخش",accent,0xFFFAFBF7); stop=button("توقف",CORAL,0xFFFAFBF7); for(Button b:new Button[]{speak,replay,stop}){b.setTextSize(13);b.setSingleLine(true);b.setPadding(dp(5),dp(8),dp(5),dp(8));LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(0,dp(49),1);l.setMargins(dp(3),dp(4),dp(3),0);audio.addView(b,l);} outputCard.addView(audio);
        persian(status=text("آماده",11,0xFF637873)); status.setPadding(0,dp(12),0,0); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); outputCard.addView(status);
        // Starts hidden like the classic progress row; setWorking shows it and spins workingLogo.
        progress=row(); progress.setGravity(Gravity.CENTER); workingLogo=new OrbitLogo(activity); progress.addView(workingLogo,new LinearLayout.LayoutParams(dp(28),dp(28))); TextView working=text("در حال پردازش…",12,accent); working.setPadding(dp(8),0,dp(8),0); progress.addView(working); progress.setVisibility(android.view.View.GONE); content.addView(progress);
        gap(content,16);
        // Created hidden so the field is never null for callers that change its visibility later.
        phrases=button("عبارت\u200cهای سفر",accent,0); phrases.setVisibility(android.view.View.GONE); content.addView(phrases);

        LinearLayout support=row(); type=button("تایپ",accent,0); history=button("تاریخچه",accent,0); weighted(support,type); weighted(support,history); content.addView(support);

        copyright=text("",9,0xFF637873); copyright.setGravity(Gravity.CENTER); copyright.setPadding(0,dp(10),0,0); content.addView(copyright);
        // Focus the scroll view before its children so the keyboard stays closed.
        s.setFocusableInTouchMode(true); s.setDescendantFocusability(android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS); s.requestFocus(); return root;
    }
}
