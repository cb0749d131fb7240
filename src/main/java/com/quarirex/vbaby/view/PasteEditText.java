/*
 * EditText that intercepts the paste menu action and inserts the clipboard text after SmileUtils
 * has converted it, so pasted codes show as images.
 */
package com.quarirex.vbaby.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quarirex.vbaby.utils.SmileUtils;

/**
 * 聊天输入框：粘贴的文字里的表情代码显示成表情图片
 */
public class PasteEditText extends EditText {

	public PasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				CharSequence text = clip.getItemAt(0).coerceToText(getContext());
				// The selection may run backwards, so its ends are ordered. With no selection both
				// ends equal the cursor, and the text is inserted there.
				int start = Math.min(getSelectionStart(), getSelectionEnd());
				int end = Math.max(getSelectionStart(), getSelectionEnd());
				getText().replace(start, end, SmileUtils.getSmiledText(getContext(), text));
				return true;
			}
		}
		// An empty clipboard, and every other action, falls back to default handling.
		return super.onTextContextMenuItem(id);
	}
}
