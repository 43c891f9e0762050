// Stand-in for MaterialTapTargetPrompt (1.x API): shows its text over the whole activity and, on the
// first touch, goes away and tells the listener whether the touch fell on the target view.
package uk.co.samuelwall.materialtaptargetprompt;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MaterialTapTargetPrompt {
    private final Builder builder;
    private final TextView view;

    public interface OnHidePromptListener {
        void onHidePrompt(MotionEvent event, boolean tappedTarget);

        void onHidePromptComplete();
    }

    /**
     * This stub shows only the primary text on a dark overlay over the content view, unlike the
     * library, which draws circles around the target.
     */
    MaterialTapTargetPrompt(Builder builder) {
        this.builder = builder;
        view = new TextView(builder.activity);
        view.setText(builder.primaryText);
        view.setTextColor(Color.WHITE);
        view.setTextSize(20);
        view.setGravity(Gravity.CENTER);
        view.setPadding(48, 48, 48, 48);
        view.setBackgroundColor(0xCC000000);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) dismiss(event);
                return true;
            }
        });
    }

    /**
     * Both listener calls come at once here, unlike the library, which calls onHidePromptComplete
     * after its hide animation.
     */
    private void dismiss(MotionEvent event) {
        ((ViewGroup) view.getParent()).removeView(view);
        boolean tappedTarget = false;
        View target = builder.target;
        if (target != null) {
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            tappedTarget = event.getRawX() >= at[0] && event.getRawX() < at[0] + target.getWidth()
                    && event.getRawY() >= at[1] && event.getRawY() < at[1] + target.getHeight();
        }
        if (builder.listener != null) {
            builder.listener.onHidePrompt(event, tappedTarget);
            builder.listener.onHidePromptComplete();
        }
    }

    public static class Builder {
        private final Activity activity;
        private String primaryText;
        private View target;
        private OnHidePromptListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPrimaryText(String text) {
            primaryText = text;
            return this;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setOnHidePromptListener(OnHidePromptListener listener) {
            this.listener = listener;
            return this;
        }

        public MaterialTapTargetPrompt show() {
            MaterialTapTargetPrompt prompt = new MaterialTapTargetPrompt(this);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(prompt.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return prompt;
        }
    }
}
