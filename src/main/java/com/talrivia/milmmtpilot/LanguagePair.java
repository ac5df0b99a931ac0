/*
 * Holds the fixed settings for the Persian–Arabic pair as static constants: interface labels and
 * hints, the hero image resource, voice and layout flags, number-formatting switches and the
 * translation check table. The private constructor prevents instances, so other classes read these
 * values directly.
 */
package com.talrivia.milmmtpilot;

final class LanguagePair {
    // ---- Language identity -------------------------------------------------
    static final String CODE = "ar";
    /**
     * FA_NAME is the Persian name of the language, while OTHER is its English name. Passed as a
     * sourceLanguage, OTHER falls into the non-Persian branch of IraqiPrompt.system and
     * IraqiPhrases.lookup.
     */
    static final String FA_NAME = "عربی";
    static final String OTHER = "Arabic";
    static final String BUTTON = "العربية";
    static final String HINT = "تحدث بالعربية …";
    static final String SMOKE_SHORT = "مرحباً.";
    static final String SMOKE_TEXT = "مرحباً. كيف حالك؟";
    static final String FOOTER = "© كريم ناصر · جميع الحقوق محفوظة.";
    static final String HERO_DESCRIPTION = "برج آزادی و برج میلاد تهران، حرم‌های طلایی کربلا و نجف و بنای یادبود بغداد";
    static final String LISTENING = "جارٍ الاستماع · اضغط للإيقاف";

    // ---- Landmark ----------------------------------------------------------
    static final int HERO = R.drawable.landmark_hero;

    // ---- Voice -------------------------------------------------------------
    static final String VOICE_LABEL = "صدای عربی: مردانه · مدل اردنی";
    /**
     * SETUP is a prefix and SETUP_SUFFIX is the Arabic percent sign.
     */
    static final String SETUP = "جارٍ التحضير للاستخدام الأول: ";
    static final String SETUP_SUFFIX = "٪";
    /**
     * Arabic script is written right to left.
     */
    static final boolean OTHER_RTL = true;
    static final boolean OTHER_FEMALE = false;

    // The Arabic voice is male; this note says so.
    static final String FEMALE_NOTE =
            "صدای عربی این نسخه مردانه و با مدل اردنی است؛ لهجهٔ صوتی عراقی نیست. "
                    + "صدای زنانهٔ فارسی موجود است.";
    static final String DIALECT_NOTE =
            "عبارت‌های سفر: عراقی آزمایشی · "
                    + "ترجمهٔ آزاد آفلاین: عربی عمومی؛ درک لهجه تضمین نشده است.";
    /**
     * Holds the same text as LISTENING.
     */
    static final String LISTENING_AUTO =
            "جارٍ الاستماع · اضغط للإيقاف";

    // ---- Behavior switches -------------------------------------------------
    static final char DECIMAL_SEPARATOR = '.';
    static final boolean ASCII_DIGITS = false;
    static final int AUTO_FINISH_MS = 0;
    static final boolean SEGMENT_LONG_INPUT = true;
    static final boolean IRAQI_INSTRUCT = false;
    static final boolean SPEAK_PERSIAN = true;

    // ---- Translation checks ------------------------------------------------
    static final String[][] CHECKS = ArabicTranslationInput.NEURAL_CHECKS;

    /**
     * The private constructor leaves only the static members in use.
     */
    private LanguagePair() {
    }
}
