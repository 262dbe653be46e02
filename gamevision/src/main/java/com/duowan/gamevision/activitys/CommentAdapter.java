/*
 * Backs a video's comment list with a Comment's item list, binding each row's avatar, nickname,
 * formatted time and text; a reply's text is shown through the reply-to string. addDatas appends
 * later pages into that same list in place. Unless the adapter is read-only, it registers itself
 * as the list's item-click handler and passes the clicked comment to the shared CommentDialog,
 * which opens a reply aimed at that comment's author.
 */
package com.duowan.gamevision.activitys;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.View.MultiListView;
import com.duowan.gamevision.bean.Comment;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.utils.Tools;

import java.util.List;

/**
 * A video's comments in its page's list; unless readOnly, a click on a comment opens the dialog for a reply
 * to it.
 */
public class CommentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final Context mContext;
	private final List<Comment.Item> mDatas;
	private final int mVideoRecId;
	private final CommentDialog mDialog;

	public CommentAdapter(Context context, Comment comment, int videoRecId, CommentDialog dialog, MultiListView listView,
			boolean readOnly) {
		mContext = context;
		// The Comment's list is used as it is, so appending through addDatas also changes the list
		// that getDatas returns.
		mDatas = comment.getList();
		mVideoRecId = videoRecId;
		mDialog = dialog;
		if (!readOnly) {
			// Read-only mode only skips the click handler; rows still render the same way.
			listView.setOnItemClickListener(this);
		}
	}

	public List<Comment.Item> getDatas() {
		return mDatas;
	}

	/** A later page, after the ones shown. */
	public void addDatas(Comment comment) {
		mDatas.addAll(comment.getList());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Comment.Item getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the comment id, so ids follow the comment rather than its position.
		return mDatas.get(position).commentId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Rows are recycled, so each field below must be set on every call; a reused row would
			// otherwise keep the previous comment's values.
			view = LayoutInflater.from(mContext).inflate(R.layout.comment_item, parent, false);
		}
		Comment.Item item = mDatas.get(position);
		Netroid.displayImage(item.photo, (ImageView) view.findViewById(R.id.comment_head_image),
				R.drawable.aboutme_login_default_head, R.drawable.aboutme_login_default_head);
		((TextView) view.findViewById(R.id.comment_nickname_text)).setText(item.nickname);
		((TextView) view.findViewById(R.id.comment_time_text)).setText(Tools.parse(item.time, mContext));
		((TextView) view.findViewById(R.id.comment_content_text)).setText(TextUtils.isEmpty(item.relatedNickname)
				? item.content : mContext.getString(R.string.comment_reply_to, item.relatedNickname, item.content));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reading the item through the parent rather than from mDatas keeps the lookup correct if
		// the list adds header or footer rows, and the instanceof check ignores any row that is
		// not a comment.
		Object o = parent.getItemAtPosition(position);
		if (o instanceof Comment.Item) {
			Comment.Item item = (Comment.Item) o;
			// The comment's author becomes the reply's target member and its commentId the related
			// id, all passed as strings.
			mDialog.commenting(mVideoRecId + "", item.memberId + "", item.commentId + "", item.content);
		}
	}
}
