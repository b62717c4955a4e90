/*
 * Turns a list of accessibility nodes into a numbered text listing. Each node that offers at least
 * one interaction gets one line with its short class name, a quoted label and its capabilities.
 * render runs the loop, and the helpers below shape each field.
 */
package app.hasi.assistant;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

final class BrowserActionSpace {
    private BrowserActionSpace() {}

    static String render(List<AccessibilityNodeInfo> actions) {
        StringBuilder sb = new StringBuilder("Action space v1 · android-accessibility\n");
        // The bracket number is the node's position in the input list, not a running count, so
        // skipped nodes leave gaps: if only nodes 0 and 2 are actionable, the lines are "[0]" and
        // "[2]".
        for (int i = 0; i < actions.size(); i++) {
            AccessibilityNodeInfo node = actions.get(i);
            String caps = actions(node);
            if (caps.isEmpty()) continue;
            CharSequence label = empty(node.getText()) ? node.getContentDescription() : node.getText();
            sb.append('[').append(i).append("] ")
                    .append(shortClass(node.getClassName()))
                    .append(" \"").append(clip(label)).append('"')
                    .append(" {").append(caps).append("}\n");
        }
        return sb.toString();
    }

    private static String actions(AccessibilityNodeInfo node) {
        StringBuilder sb = new StringBuilder();
        if (node.isClickable()) sb.append("tap ");
        if (node.isEditable()) sb.append("type ");
        if (node.isScrollable()) sb.append("scroll ");
        if (node.isCheckable()) sb.append(node.isChecked() ? "check=true " : "check=false ");
        if (node.isFocusable()) sb.append("focus ");
        // trim drops the trailing space, and an empty result makes render skip the node.
        return sb.toString().trim();
    }

    private static boolean empty(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    private static String clip(CharSequence value) {
        if (value == null) return "";
        String clean = value.toString().replace('\n', ' ').replace("\"", "'");
        // Labels longer than 160 characters keep 157 characters plus "...", so the result is
        // exactly 160 long. Double quotes become single quotes so the quoted field stays closed.
        return clean.length() <= 160 ? clean : clean.substring(0, 157) + "...";
    }

    private static String shortClass(CharSequence value) {
        if (value == null) return "View";
        String name = value.toString();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : name;
    }
}
