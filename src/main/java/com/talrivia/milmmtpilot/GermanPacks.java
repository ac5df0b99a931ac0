package com.talrivia.milmmtpilot;

import java.util.Set;

/**
 * Chooses the German download's files. A path under "packs/NAME/" belongs to the optional pack
 * NAME and is kept only when that pack is chosen; every other path is a base file and always kept.
 */
final class GermanPacks {
    private GermanPacks() {}

    static boolean include(String path, Set<String> packs) {
        if (!path.startsWith("packs/")) return true;
        int end = path.indexOf('/', "packs/".length());
        return end > 0 && packs.contains(path.substring("packs/".length(), end));
    }
}
