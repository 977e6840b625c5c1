/*
 * Turns mention tokens, made of "@" followed by an email-shaped address or by "all", into styled
 * spans that carry user data. convertMentions finds every token in plain text and looks each one
 * up in a map of mentioned users. It hands the known ones to applyMentionSpan, which rewrites the
 * token as "@name" and attaches a rounded-background span and a GQMentionSpan over it.
 * contentHasMentions runs the same pattern only to test whether any token exists.
 */
package com.weltemex.android.app.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.weltemex.android.app.GQMentionSpan;
import com.weltemex.android.app.RoundedBackgroundSpan;
import com.weltemex.android.app.models.GQMentionUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionUtils {
    
    public static void applyMentionSpan(Context context, Editable editable, int start, int end, GQMentionUser user, boolean appendSpaceAfterReplacedText) {
        
        String stringToInsert = "@" + user.getName();
        // finalEnd is taken before the optional space is added, so the spans cover only "@name".
        // With start 5 and name "Ann", finalEnd is 9 even when five characters are inserted.
        int finalEnd = start + stringToInsert.length();

        if (appendSpaceAfterReplacedText) {
            stringToInsert = stringToInsert + " ";
        }
        
        editable.replace(start, end, stringToInsert);
        
        float padding = UIUtils.dpToPixels(context, 2);
        
        
        
        RoundedBackgroundSpan mentionSpan = new RoundedBackgroundSpan(Color.parseColor("#f1f3f4"),
                true,
                UIUtils.dpToPixels(context, 6), 
                UIUtils.dpToPixels(context, 6),
                padding,
                padding,
                Color.parseColor("#4285f4"));
        
        // Exclusive-exclusive flags keep text typed at either edge of the mention outside both
        // spans.
        editable.setSpan(mentionSpan, start, finalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.setSpan(new GQMentionSpan(user.getEmail(), user.getName(), user.getPicUrl()), start, finalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static boolean contentHasMentions(String content) {
        // A token must have the start of the text or whitespace before it and whitespace or the
        // end after it. So "hi @all" matches but "@all," does not. Group 1 is the text after the
        // leading '@', and CASE_INSENSITIVE lets [A-Z] accept lowercase too.
        final String mentionRegex = "(?<=^|\\s)@([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}|all)(?=\\s|$)";

        Pattern MY_PATTERN = Pattern.compile(mentionRegex, Pattern.CASE_INSENSITIVE);
        
        if (content == null) {
            return false;
        }
        
        Matcher m = MY_PATTERN.matcher(content);

        if (m.find()) {
            return true;
        }

        return false;
    }

    public static class MentionRange {
        public int start;
        public int end;
        public String email;

        public MentionRange(int start, int end, String email) {
            this.start = start;
            this.end = end;
            this.email = email;
        }
    }
    
    public static SpannableStringBuilder convertMentions(Context context, String content, HashMap<String, HashMap<String,String>> mentionedUsers) {
        final String mentionRegex = "(?<=^|\\s)@([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}|all)(?=\\s|$)";

        // Unlike contentHasMentions, there is no null check here, so content must not be null.
        SpannableStringBuilder sb = new SpannableStringBuilder(content);

        Pattern MY_PATTERN = Pattern.compile(mentionRegex, Pattern.CASE_INSENSITIVE);
        Matcher m = MY_PATTERN.matcher(content);

        List<MentionRange> mentionRangeList = new ArrayList<MentionRange>();

        // All matches are collected first, because the matcher reads the original string while the
        // builder is rewritten later.
        while (m.find()) {
            String email = m.group(1);
            mentionRangeList.add(new MentionRange(m.start(), m.end(), email));
        }

        // Ranges are applied from last to first because each replacement can change the text
        // length. Rewriting an earlier match first would shift the stored offsets of every later
        // one.
        for (int i = mentionRangeList.size() - 1; i >= 0; i--) {
            MentionRange m1 = mentionRangeList.get(i);
            String email    = m1.email;
            // The lookup is an exact, case-sensitive match on the text after '@', even though the
            // pattern ignores case.
            HashMap<String, String> mUser = mentionedUsers.get(email);
            
            if (mUser == null) {
                // Skip this run.  We found a mention in the text that wasn't in our list of mentioned users
                continue;
            }
            
            String userName = mUser.get("name");
            String picUrl   = mUser.get("picUrl");
            
            GQMentionUser mUserObj = new GQMentionUser(email, userName, picUrl);

            // No space is added because the whitespace that ended the match is still in the text.
            applyMentionSpan(context, sb, m1.start, m1.end, mUserObj, false);
        }

        return sb;
    }
}
