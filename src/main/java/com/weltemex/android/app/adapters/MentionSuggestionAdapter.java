/*
 * RecyclerView adapter that lists mention suggestions as rows with a user's name, email and
 * avatar. Every case-insensitive match of the current query in the name and email is shown in
 * bold. updateList replaces the users and the query together and redraws all rows.
 * onBindViewHolder hands the stored query to ViewHolder.bind. A user whose email is "all" gets a
 * fixed string and drawable instead of an email and a remote picture.
 */
package com.weltemex.android.app.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQMentionUser;
import com.weltemex.android.app.util.RemoteImageUtil;
import com.weltemex.android.app.util.RoundedBitmapDrawableCache;
import com.weltemex.android.app.util.UIUtils;

import java.util.List;

public class MentionSuggestionAdapter
        extends RecyclerView.Adapter<MentionSuggestionAdapter.ViewHolder> {

    public interface OnUserClickListener {
        void onUserClick(GQMentionUser user);
    }

    public List<GQMentionUser> users;
    public final OnUserClickListener userClickListener;
    /**
     * An empty query means no highlighting. updateList turns a null query into an empty one.
     */
    public String query = "";
    public FragmentActivity activity;
    public RoundedBitmapDrawableCache imageCache;

    public MentionSuggestionAdapter(FragmentActivity activity, List<GQMentionUser> users,
                                    RoundedBitmapDrawableCache imageCache,
                                    OnUserClickListener listener) {
        this.activity = activity;
        this.users = users;
        this.userClickListener = listener;
        this.imageCache = imageCache;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_suggestion, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GQMentionUser user = users.get(position);
        holder.bind(user, query);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so it gives zero rows.
        return users != null ? users.size() : 0;
    }

    public int getItemHeight() {
        // Every row is assumed to be 65dp high, converted to pixels by UIUtils.dpToPixels.
        return UIUtils.dpToPixels(activity, 65);
    }
    public int getTotalHeight() {
        // The list height is the row height times the row count. For example, 3 users give three
        // times the 65dp row height, and an empty list gives 0.
        return getItemCount() * getItemHeight();
    }

    public void updateList(List<GQMentionUser> newUsers, String newQuery) {
        this.users = newUsers;
        this.query = newQuery != null ? newQuery : "";
        // The whole list is refreshed because the rows and the highlighted query may both have
        // changed.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarView;
        public TextView nameView;
        public TextView emailView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.suggestion_profile_image);
            nameView   = itemView.findViewById(R.id.suggestion_name);
            emailView  = itemView.findViewById(R.id.suggestion_email);
        }

        public final SpannableString highlightMatches(String text, String query) {
            SpannableString spannable = new SpannableString(text);

            // An empty query would match at every index without moving forward, so null or empty
            // queries return the text without styling.
            if (query == null || query.isEmpty()) {
                return spannable;
            }

            // Matching runs on lowercase copies so that case is ignored. The spans are then set on
            // the original text at the same indices.
            String lowerText  = text.toLowerCase();
            String lowerQuery = query.toLowerCase();

            int start = 0;

            // Each match is bolded, and the search resumes at the match's end. For example, "an"
            // in "anna" gives one span at 0–2, and "n" in "anna" gives spans at 1–2 and 2–3.
            while ((start = lowerText.indexOf(lowerQuery, start)) >= 0) {
                int end = start + query.length();

                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

                spannable.setSpan(
                        boldSpan,
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                start = end;
            }

            return spannable;
        }

        public void bind(final GQMentionUser user, String query) {
            SpannableString nameText =
                    highlightMatches(user.getName(), query);

            nameView.setText(nameText);

            // The "all" email marks the mention-everyone entry. It shows a fixed string instead of
            // a highlighted email.
            if("all".equals(user.getEmail())) {
                emailView.setText(R.string.comment_mention_all);
            } else {
                SpannableString emailText =
                        highlightMatches(user.getEmail(), query);

                emailView.setText(emailText);
            }

            // avatar
            if("all".equals(user.getEmail())) {
                avatarView.setImageResource(R.drawable.mention_all);
            } else {
                // Other users' avatars are loaded from their picture URL through RemoteImageUtil,
                // using the shared rounded-bitmap cache.
                RemoteImageUtil.getProfileImageForUrl(activity, imageCache,
                        avatarView, user.getPicUrl());
            }

            // A new listener is set on each bind, so a recycled row reports the user it currently
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userClickListener != null) {
                        userClickListener.onUserClick(user);
                    }
                }
            });
        }
    }
}
