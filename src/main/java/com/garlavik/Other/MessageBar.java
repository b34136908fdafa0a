/*
 * Shows a one-line message with a single button over an activity's content view. The constructor
 * reuses a bar already in the content view, or inflates and adds one. As a result, getInstance can
 * be called any number of times and every instance drives the same views. Each call to show
 * overwrites the text, the icon and the click handler.
 */
package com.garlavik.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavik.R;

/**
 * A bar at the bottom of the activity's content with a message and one button, which hides the
 * bar and calls the listener. Each activity has one bar.
 */
public class MessageBar {
    private final View container;
    private final TextView message;
    private final TextView button;

    public interface OnMessageClickListener {
        public void onMessageClick();
    }

    private MessageBar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View bar = content.findViewById(R.id.messageBar);
        if (bar == null) {
            // Passing the parent with attachToRoot false gives the root the content view's layout
            // params; the bar is added only once, on the next line.
            bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(bar);
        }
        container = bar;
        message = (TextView) bar.findViewById(R.id.message);
        button = (TextView) bar.findViewById(R.id.mbButton);
    }

    public static MessageBar getInstance(Activity activity) {
        return new MessageBar(activity);
    }

    /**
     * color picks the coloured look over the plain one.
     */
    public void init(Activity activity, boolean color) {
        container.setBackgroundResource(color ? R.color.message_bar_color : R.color.message_bar_plain);
    }

    public void show(String text, String buttonText, int iconRes, final OnMessageClickListener listener) {
        message.setText(text);
        // -1 means no icon, and resource 0 clears any left drawable an earlier call set.
        message.setCompoundDrawablesWithIntrinsicBounds(iconRes == -1 ? 0 : iconRes, 0, 0, 0);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setVisibility(View.GONE);
                if (listener != null)
                    listener.onMessageClick();
            }
        });
        container.setVisibility(View.VISIBLE);
        // Raises the bar above views that were added to the content after it, such as dialogs.
        container.bringToFront();
    }
}
