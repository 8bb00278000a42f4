package com.dorderio.parent.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorderio.parent.R;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.audio.RecordStrategy;
import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.utils.EmoticonsKeyboardBuilder;
import com.dorderio.parent.keyboard.utils.EmoticonsRexgexUtils;
import com.dorderio.parent.keyboard.view.EmoticonsPageView;
import com.dorderio.parent.keyboard.view.EmoticonsToolBarView;
import com.dorderio.parent.keyboard.view.I.IView;

/**
 * 输入栏：一行 [语音/键盘] [输入框 或 按住说话] [表情] [+] [发送]，下面是功能区。
 * 功能区第 0 页是表情盘（表情页 + 工具栏），其后是 add() 加入的页（如 "+" 的应用格）。
 */
public class XhsEmoticonsKeyBoardBar extends LinearLayout {
    /**
     * NONE is reported with height 0 and FUNC with funcHeight.
     */
    public static final int KEYBOARD_STATE_NONE = 100;
    public static final int KEYBOARD_STATE_FUNC = 101;

    /** 功能区打开时为其高度（像素），关闭时为 0 */
    public int keyHight = 0;

    private LinearLayout rl_input;
    private Button btn_voice_or_text;
    private Button btn_face;
    private Button btn_multimedia;
    private Button btn_send;
    private EditText et_chat;
    private RecordButton btn_voice;
    private FrameLayout ly_foot_func;
    private EmoticonsPageView view_epv;
    private EmoticonsToolBarView view_etv;

    private boolean isMultimediaVisible = true;
    private int funcHeight;
    private KeyBoardBarViewListener mKeyBoardBarViewListener;

    public XhsEmoticonsKeyBoardBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // 230 dp in pixels; at density 2.0 this is 460 px. The panel is fixed at this height
        // whichever page it shows.
        funcHeight = (int) (230 * density);
        int pad = (int) (4 * density);

        rl_input = new LinearLayout(context);
        rl_input.setOrientation(HORIZONTAL);
        rl_input.setGravity(Gravity.CENTER_VERTICAL);
        rl_input.setBackgroundColor(Color.parseColor("#f1f1f1"));
        rl_input.setPadding(pad, pad, pad, pad);

        btn_voice_or_text = newButton(context, "语音");
        rl_input.addView(btn_voice_or_text);

        FrameLayout center = new FrameLayout(context);
        et_chat = new EditText(context);
        et_chat.setMaxLines(4);
        et_chat.setTextSize(16);
        et_chat.setHint("输入消息");
        center.addView(et_chat, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        btn_voice = new RecordButton(context);
        btn_voice.setBackgroundResource(R.drawable.btn_voice_nomal);
        // Shares the centre slot with et_chat. Exactly one of the two is visible, and
        // btn_voice_or_text's label names the other one.
        btn_voice.setVisibility(GONE);
        center.addView(btn_voice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        rl_input.addView(center, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        btn_face = newButton(context, "表情");
        rl_input.addView(btn_face);
        btn_multimedia = newButton(context, "+");
        rl_input.addView(btn_multimedia);
        btn_send = newButton(context, "发送");
        // Hidden until there is text. updateSendButton swaps it with "+".
        btn_send.setVisibility(GONE);
        rl_input.addView(btn_send);
        addView(rl_input, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout ly_emoticons = new LinearLayout(context);
        ly_emoticons.setOrientation(VERTICAL);
        ly_emoticons.setBackgroundColor(Color.WHITE);
        view_epv = new EmoticonsPageView(context);
        ly_emoticons.addView(view_epv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view_etv = new EmoticonsToolBarView(context);
        ly_emoticons.addView(view_etv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
        ly_foot_func = new FrameLayout(context);
        // Starts closed, which matches keyHight = 0.
        ly_foot_func.setVisibility(GONE);
        // The emoticon board is always child 0, so show(0) opens it; add() appends pages from
        // index 1.
        ly_foot_func.addView(ly_emoticons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(ly_foot_func, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funcHeight));

        btn_voice_or_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to voice mode closes the panel and the soft keyboard. Going back to text
                // focuses the input. The listener is notified in both directions.
                if (btn_voice.getVisibility() == VISIBLE) {
                    showText();
                    et_chat.requestFocus();
                } else {
                    hideAutoView();
                    et_chat.setVisibility(GONE);
                    btn_voice.setVisibility(VISIBLE);
                    btn_voice_or_text.setText("键盘");
                }
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.OnVideoBtnClick();
                }
            }
        });
        btn_face.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(0);
            }
        });
        btn_multimedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the first page added with add(). If none was added, show() does nothing,
                // but the listener is still called.
                toggle(1);
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.OnMultimediaBtnClick();
                }
            }
        });
        btn_send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.OnSendBtnClick(et_chat.getText().toString());
                }
            }
        });
        et_chat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the input closes an open panel so the soft keyboard can take its place.
                // Returning false lets the EditText still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN && ly_foot_func.getVisibility() == VISIBLE) {
                    closeFunc();
                }
                return false;
            }
        });
        et_chat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });

        view_etv.addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                view_epv.setPageSelect(position);
            }
        });
        view_epv.addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                if (bean.getEventType() == EmoticonBean.FACE_TYPE_DEL) {
                    del();
                } else if (bean.getEventType() == EmoticonBean.FACE_TYPE_NOMAL && !TextUtils.isEmpty(bean.getContent())) {
                    SpannableString face = new SpannableString(bean.getContent());
                    // -2 is not greater than 0, so the image is sized from et_chat's text size.
                    EmoticonsRexgexUtils.setFaceSpan(getContext(), et_chat, face, 0, face.length(), bean.getIconUri(), -2, -2);
                    // Selection indexes can be -1 or reversed, so they are clamped and ordered.
                    // The face replaces any selected text or is inserted at the cursor.
                    int start = Math.max(0, Math.min(et_chat.getSelectionStart(), et_chat.getSelectionEnd()));
                    int end = Math.max(0, Math.max(et_chat.getSelectionStart(), et_chat.getSelectionEnd()));
                    et_chat.getText().replace(start, end, face);
                }
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onPageChangeTo(int position) {
                // Highlights the toolbar item of the set that owns this page.
                view_etv.setToolBtnSelect(view_epv.getSetIndex(position));
            }
        });
    }

    private Button newButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setMinWidth(0);
        // TextView and View each keep their own minimum width; both are cleared so the button can
        // shrink to its label.
        button.setMinimumWidth(0);
        return button;
    }

    private void toggle(int position) {
        // Closes only when the panel is open and the requested page is the one showing; otherwise
        // it switches to that page. The bound check keeps getChildAt in range.
        if (ly_foot_func.getVisibility() == VISIBLE && position < ly_foot_func.getChildCount()
                && ly_foot_func.getChildAt(position).getVisibility() == VISIBLE) {
            hideAutoView();
        } else {
            show(position);
        }
    }

    private void showText() {
        btn_voice.setVisibility(GONE);
        et_chat.setVisibility(VISIBLE);
        btn_voice_or_text.setText("语音");
    }

    private void updateSendButton() {
        boolean hasText = et_chat.getText().length() > 0;
        // Send and "+" are never shown together. "+" appears only when the input is empty and
        // setMultimediaVisibility allowed it.
        btn_send.setVisibility(hasText ? VISIBLE : GONE);
        btn_multimedia.setVisibility(!hasText && isMultimediaVisible ? VISIBLE : GONE);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_chat.getWindowToken(), 0);
        }
    }

    private void closeFunc() {
        // This guard makes the listener fire only on a real change from open to closed.
        if (ly_foot_func.getVisibility() != GONE) {
            ly_foot_func.setVisibility(GONE);
            keyHight = 0;
            if (mKeyBoardBarViewListener != null) {
                mKeyBoardBarViewListener.OnKeyBoardStateChange(KEYBOARD_STATE_NONE, 0);
            }
        }
    }

    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        view_epv.setBuilder(builder);
        view_etv.setBuilder(builder);
    }

    /**
     * 打开功能区的第 position 页：0 为表情盘，1 起为 add() 加入的页。
     */
    public void show(int position) {
        // Out-of-range positions are ignored silently.
        if (position < 0 || position >= ly_foot_func.getChildCount()) {
            return;
        }
        // Leaves voice mode first so the text input is visible above the panel.
        if (btn_voice.getVisibility() == VISIBLE) {
            showText();
        }
        // Hides the soft keyboard so it and the panel are never open together.
        hideSoftInput();
        // Only one page is visible at a time, which toggle() relies on.
        for (int i = 0; i < ly_foot_func.getChildCount(); i++) {
            ly_foot_func.getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
        ly_foot_func.setVisibility(VISIBLE);
        // The listener is called even when the panel was already open and only the page changed.
        keyHight = funcHeight;
        if (mKeyBoardBarViewListener != null) {
            mKeyBoardBarViewListener.OnKeyBoardStateChange(KEYBOARD_STATE_FUNC, funcHeight);
        }
    }

    /**
     * 收起功能区与软键盘。
     */
    public void hideAutoView() {
        hideSoftInput();
        closeFunc();
    }

    public void add(View view) {
        // Added hidden, so it appears only through show(). Its index is its order of adding plus
        // 1.
        view.setVisibility(GONE);
        ly_foot_func.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addFixedView(View view, boolean isRight) {
        view_etv.addFixedView(view, isRight);
    }

    /**
     * 删除光标前的一个字；光标前是表情时删除整个表情。
     */
    public void del() {
        Editable text = et_chat.getText();
        int start = et_chat.getSelectionStart();
        int end = et_chat.getSelectionEnd();
        // With no selection, this acts as if the cursor were at the end of the text.
        if (start < 0 || end < 0) {
            start = end = text.length();
        }
        // A selected range is deleted as it is.
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (end == 0) {
            return;
        }
        // Steps back one char. If an ImageSpan ends exactly at the cursor, it reaches back to the
        // span's start instead. For "ab[微笑]" with the cursor at 6 and the span over 2..6, chars
        // 2..6 go. A span that does not end at the cursor loses only one char.
        start = end - 1;
        for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
            if (text.getSpanEnd(span) == end) {
                start = Math.min(start, text.getSpanStart(span));
            }
        }
        text.delete(start, end);
    }

    public EditText getEt_chat() {
        return et_chat;
    }

    public void clearEditText() {
        et_chat.setText("");
    }

    public View getKeyboardLayout() {
        return rl_input;
    }

    public void setAudioRecorder(RecordStrategy recorder) {
        btn_voice.setAudioRecord(recorder);
    }

    public void setRecordListener(RecordButton.RecordListener listener) {
        btn_voice.setRecordListener(listener);
    }

    public void setFaceVisibility(boolean visible) {
        btn_face.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVideoVisibility(boolean visible) {
        // Hiding the toggle while in voice mode first returns to text, so the input is never left
        // unreachable.
        if (!visible && btn_voice.getVisibility() == VISIBLE) {
            showText();
        }
        btn_voice_or_text.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMultimediaVisibility(boolean visible) {
        // Remembered so that later text changes keep "+" hidden.
        isMultimediaVisible = visible;
        updateSendButton();
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return view_etv;
    }

    public EmoticonsPageView getEmoticonsPageView() {
        return view_epv;
    }

    /**
     * Holds one listener; a new one replaces the old. Null is allowed, because every call checks
     * for it.
     */
    public void setOnKeyBoardBarViewListener(KeyBoardBarViewListener listener) {
        this.mKeyBoardBarViewListener = listener;
    }

    public interface KeyBoardBarViewListener {
        void OnKeyBoardStateChange(int state, int height);

        void OnSendBtnClick(String msg);

        void OnVideoBtnClick();

        void OnMultimediaBtnClick();
    }
}
