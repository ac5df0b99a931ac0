package com.talrivia.milmmtpilot;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Fixed travel phrases in Persian, Iraqi Arabic and Modern Standard Arabic,
 * looked up by their normalized text.
 */
final class IraqiPhrases {
    // Each row: Persian | Iraqi Arabic | Modern Standard Arabic.
    static final String[][] ROWS = {
        {
            "سلام، حال شما چطور است؟",
            "السلام عليكم، شلونك؟",
            "مرحباً، كيف حالك؟",
        },
        {
            "خیلی ممنون.",
            "شكراً هواية.",
            "شكراً جزيلاً.",
        },
        {
            "من فارسی صحبت می‌کنم.",
            "أني أحچي فارسي.",
            "أنا أتكلم الفارسية.",
        },
        {
            "من عربی خوب صحبت نمی‌کنم.",
            "ما أحچي عربي زين.",
            "لا أتكلم العربية جيداً.",
        },
        {
            "لطفاً آهسته‌تر صحبت کنید.",
            "ممكن تحچي أبطأ؟",
            "من فضلك تكلم ببطء أكثر.",
        },
        {
            "لطفاً دوباره بگویید.",
            "ممكن تعيد الحچي؟",
            "من فضلك أعد الكلام.",
        },
        {
            "متوجه نشدم.",
            "ما فهمت.",
            "لم أفهم.",
        },
        {
            "قیمت این چقدر است؟",
            "هذا بشكد؟",
            "كم سعر هذا؟",
        },
        {
            "کرایه تاکسی تا نجف چقدر است؟",
            "شكد أجرة التكسي للنجف؟",
            "كم أجرة سيارة الأجرة إلى النجف؟",
        },
        {
            "هزینه سفر به نجف چقدر است؟",
            "شكد الأجرة للنجف؟",
            "كم أجرة الرحلة إلى النجف؟",
        },
        {
            "فردا می‌خواهم به کربلا بروم.",
            "أريد أروح لكربلاء باچر.",
            "أريد أن أذهب إلى كربلاء غداً.",
        },
        {
            "آیا فردا اتوبوسی به کربلا می‌رود؟",
            "أكو باص يروح لكربلاء باچر؟",
            "هل توجد حافلة تذهب إلى كربلاء غداً؟",
        },
        {
            "آیا این اتوبوس به فرودگاه می‌رود؟",
            "هذا الباص يروح للمطار؟",
            "هل تذهب هذه الحافلة إلى المطار؟",
        },
        {
            "این اتوبوس به فرودگاه نمی‌رود.",
            "هذا الباص ما يروح للمطار.",
            "هذه الحافلة لا تذهب إلى المطار.",
        },
        {
            "می‌خواهم به این آدرس بروم.",
            "أريد أروح لهذا العنوان.",
            "أريد أن أذهب إلى هذا العنوان.",
        },
        {
            "لطفاً اینجا توقف کنید.",
            "ممكن توقف هنا؟",
            "من فضلك توقف هنا.",
        },
        {
            "دستشویی کجاست؟",
            "وين الحمام؟",
            "أين الحمام؟",
        },
        {
            "هتل کجاست؟",
            "وين الفندق؟",
            "أين الفندق؟",
        },
        {
            "من فقط یک اتاق برای دو شب می‌خواهم.",
            "أريد بس غرفة وحدة لليلتين.",
            "أريد غرفة واحدة فقط لليلتين.",
        },
        {
            "در اتاق آب نیست.",
            "ماكو مي بالغرفة.",
            "لا يوجد ماء في الغرفة.",
        },
        {
            "آیا آب آشامیدنی دارید؟",
            "عندكم مي للشرب؟",
            "هل لديكم ماء للشرب؟",
        },
        {
            "الان نرو، ده دقیقه صبر کن.",
            "لا تروح هسه، انتظر عشر دقايق.",
            "لا تذهب الآن، انتظر عشر دقائق.",
        },
        {
            "من پول نقد ندارم.",
            "ما عندي كاش.",
            "ليس لدي نقود نقدية.",
        },
        {
            "آیا می‌توانم با کارت پرداخت کنم؟",
            "أگدر أدفع بالبطاقة؟",
            "هل يمكنني الدفع بالبطاقة؟",
        },
    };

    // Iraqi dialect words as whole words, spelled as they appear after key().
    private static final Pattern KNOWN_DIALECT = Pattern.compile(
            "(?<!\\p{L})(?:\u0623\u06a9\u0648|\u0627\u06a9\u0648|\u0645\u0627\u06a9\u0648|\u0634\u06a9\u062f|\u0634\u06af\u062f|\u0647\u0633\u0647|\u0647\u0633\u0629|\u0628\u0627\u0686\u0631|\u0628\u0627\u062c\u0631|\u0645\u0648|\u0634\u0644\u0648\u0646\u06a9|\u0634\u0644\u0648\u0646|\u0623\u062d\u0686\u06cc|\u0627\u062d\u0686\u06cc|\u0623\u06af\u062f\u0631|\u0627\u06af\u062f\u0631|\u0686\u0645)(?!\\p{L})");

    /**
     * Built once at class load from ROWS, so it must stay declared after ROWS. Static fields
     * initialize in order, and ROWS would still be null here otherwise. Edits to ROWS take effect
     * only on the next load.
     */
    private static final String[][] KEYS = normalizedKeys();

    private IraqiPhrases() {}

    // Normalized lookup key for every cell of ROWS.
    private static String[][] normalizedKeys() {
        // Every row must have exactly three cells. A shorter row throws
        // ArrayIndexOutOfBoundsException during class initialization.
        String[][] out = new String[ROWS.length][3];
        for (int i = 0; i < ROWS.length; i++) {
            for (int j = 0; j < 3; j++) out[i][j] = key(ROWS[i][j]);
        }
        return out;
    }

    static String key(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC)
                .replace('\u0643', '\u06A9')   // Arabic kaf -> Persian keheh
                .replace('\u064A', '\u06CC')   // Arabic yeh -> Persian yeh
                .replace('\u200C', ' ')        // zero-width non-joiner -> plain space
                .replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", "") // tatweel + harakat
                // Invisible direction/format marks must not block exact matching.
                .replaceAll("[\\u061c\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]", "")
                // Any run of whitespace or Unicode space separators is one space.
                .replaceAll("[\\s\\p{Zs}]+", " ")
                .trim()
                // Drop trailing sentence punctuation.
                .replaceFirst("[.!؟?]+$", "")
                .trim();
    }

    /**
     * With sourceLanguage "Persian", input is matched against the Persian column and the Iraqi
     * cell is returned if iraqiArabic, else the Modern Standard Arabic cell. Any other value
     * matches either Arabic column and returns the Persian cell. The first matching row wins, and
     * null means no match. The stored row text is returned, so punctuation and diacritics survive.
     */
    static String lookup(String sourceLanguage, String input, boolean iraqiArabic) {
        String k = key(input);
        boolean persianInput = sourceLanguage.equals("Persian");
        for (int i = 0; i < ROWS.length; i++) {
            if (persianInput && KEYS[i][0].equals(k)) {
                return iraqiArabic ? ROWS[i][1] : ROWS[i][2];
            }
            if (!persianInput && (KEYS[i][1].equals(k) || KEYS[i][2].equals(k))) {
                return ROWS[i][0];
            }
        }
        return null;
    }

    /**
     * The argument is run through key() because the pattern is written in key() spelling and would
     * miss raw kaf or Arabic yeh. True if any listed word appears anywhere as a whole word.
     */
    static boolean knownDialect(String text) {
        // Letter lookarounds instead of \b keep matches to whole Arabic-script words.
        return KNOWN_DIALECT.matcher(key(text)).find();
    }
}
