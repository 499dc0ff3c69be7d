/*
 * Binds certificate Items to FoldingCell rows, showing different fields, buttons and title colour
 * depending on the item's certificate status. Fold state lives in unfoldedIndexes, keyed by list
 * position. The register methods update it, and getView reapplies it without animation when a cell
 * is recycled. Each action button takes the item's own listener if it has one, and otherwise the
 * adapter-wide default set through setDefaultRequestBtnClickListener.
 */
package com.dalretro.miyaobao.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.miyaobao.R;
import com.sxca.folding.FoldingCell;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * 折叠视图的值适配器
 */
public class FoldingCellListAdapter extends ArrayAdapter<Item> {

	/**
	 * Positions of rows currently unfolded. Because it is keyed by position, inserting or removing
	 * items does not shift these entries.
	 */
	private HashSet<Integer> unfoldedIndexes = new HashSet<>();
	/**
	 * Fallback for any action button whose item supplies no listener. While unset it is null, and
	 * such buttons get no listener.
	 */
	private View.OnClickListener defaultRequestBtnClickListener;

	public FoldingCellListAdapter(Context context, List<Item> objects) {
		// Resource id 0 is passed because getView inflates R.layout.cell itself and never uses
		// ArrayAdapter's default row.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 取得一个项
		Item item = getItem(position);

		// viewHolder pattern
		FoldingCell cell = (FoldingCell) convertView;
		ViewHolder viewHolder;

		// A new cell has its child views looked up once and stored as its tag. Recycled cells
		// reuse that holder, which avoids repeating the findViewById calls.
		if (cell == null) {
			viewHolder = new ViewHolder();
			// 布局缩放器
			LayoutInflater vi = LayoutInflater.from(getContext());
			// 创建一个视图
			cell = (FoldingCell) vi.inflate(R.layout.cell, parent, false);
			// binding view parts to view holder
			viewHolder.cell_title_relativeLayout = cell.findViewById(R.id.cell_title_relativeLayout);
			viewHolder.my_cert_loss = cell.findViewById(R.id.my_cert_loss);
			viewHolder.apply_cert = cell.findViewById(R.id.apply_cert);
			viewHolder.reissue_cert = cell.findViewById(R.id.reissue_cert);
			viewHolder.revoke_cert = cell.findViewById(R.id.revoke_cert);
			viewHolder.change_cert = cell.findViewById(R.id.change_cert);

			viewHolder.user_type = cell.findViewById(R.id.user_type);
			viewHolder.certAlg = cell.findViewById(R.id.cert_alg);
			viewHolder.signAlg = cell.findViewById(R.id.sign_alg);
			viewHolder.beginTime = cell.findViewById(R.id.begin_time);
			viewHolder.endTime = cell.findViewById(R.id.end_time);
			viewHolder.name = cell.findViewById(R.id.name);
			viewHolder.user_name = cell.findViewById(R.id.user_name);
			viewHolder.certSubject = cell.findViewById(R.id.cert_subject);
			viewHolder.certSubjectContent = cell.findViewById(R.id.cert_subject_content);
			viewHolder.certIdNum = cell.findViewById(R.id.cert_id_num);
			viewHolder.rootKeyIdNum = cell.findViewById(R.id.root_key_id_num);
			viewHolder.remainingTime = cell.findViewById(R.id.remaining_times);
			viewHolder.organizationName = cell.findViewById(R.id.organization_name);
			viewHolder.certAlgContent = cell.findViewById(R.id.cert_alg_content);
			viewHolder.rootKey = cell.findViewById(R.id.root_key);
			viewHolder.end_time_content = cell.findViewById(R.id.end_time_content);

			viewHolder.update = cell.findViewById(R.id.update);
			viewHolder.revoke = cell.findViewById(R.id.revoke);

			viewHolder.certIdNumCopy = cell.findViewById(R.id.cert_id_num_copy);
			viewHolder.rootKeyCopy = cell.findViewById(R.id.root_key_copy);
			cell.setTag(viewHolder);
		} else {
			// for existing cell set valid valid state(without animation)
			if (unfoldedIndexes.contains(position)) {
				// A recycled cell may have been folded or unfolded for a different row, so its
				// state is set from this position's entry.
				cell.unfold(true);
			} else {
				cell.fold(true);
			}
			viewHolder = (ViewHolder) cell.getTag();
		}

		// A null item returns the cell unbound, still showing any text a recycled cell held.
		if (null == item)
			return cell;

		// certStatus must be non-null, since a switch on a null String throws
		// NullPointerException. A status other than "0", "1" or "2" binds nothing.
		final String certStatus = item.getCertStatus();
		// bind data from selected element to view through view holder
		switch (certStatus){
			// Status "0" fills the full detail set and wires both copy buttons plus the update,
			// revoke and change actions. It hides the apply, loss, reissue and revoke_cert views.
			case "0": {
				viewHolder.user_type.setText(item.getUserType());
				viewHolder.signAlg.setText(item.getSignAlg());
				viewHolder.certAlg.setText(item.getCertAlgContent());
				viewHolder.beginTime.setText(item.getBeginTime());
				viewHolder.endTime.setText(item.getEndTime());
				// Keeps the text after the first colon, so "Valid to:X" shows "X". With no colon,
				// indexOf gives -1 and the whole string is kept.
				viewHolder.end_time_content.setText(item.getEndTime().substring(item.getEndTime().indexOf(":") + 1));
				viewHolder.name.setText(item.getName());
				viewHolder.user_name.setText(item.getName());
				viewHolder.certSubject.setText(item.getCertSubject());
				viewHolder.certSubjectContent.setText(item.getCertSubject());
				viewHolder.certIdNum.setText(item.getCertIdNum());
				// rootKeyIdNums takes the certificate id number, so rootKeyIdNum and the root-key
				// copy button show and copy that same value.
				final String rootKeyIdNums = item.getCertIdNum();
				viewHolder.rootKeyIdNum.setText(rootKeyIdNums);
				// Concatenating with "" hands setText text, whatever type getRemainingTime
				// returns. A bare int would be read as a string resource id.
				viewHolder.remainingTime.setText(item.getRemainingTime()+"");
				viewHolder.organizationName.setText(item.getOrganizationName());
				viewHolder.certAlgContent.setText(item.getCertAlgContent());
				viewHolder.rootKey.setText("根证密钥: " + item.getCertAlgContent());

				// The listeners are replaced on every bind, so a recycled cell copies the current
				// item's values and not an earlier row's.
				viewHolder.certIdNumCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 获取系统剪贴板
						ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						// 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
						ClipData clipData = ClipData.newPlainText(null,item.getCertIdNum());
						// 将该剪贴数据集管理添加到剪贴板中（也就是复制）
						clipboard.setPrimaryClip(clipData);

						Toast.makeText(getContext(), "复制成功", Toast.LENGTH_LONG).show();
					}
				});
				viewHolder.rootKeyCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 获取系统剪贴板
						ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						// 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
						ClipData clipData = ClipData.newPlainText(null,rootKeyIdNums);
						// 将该剪贴数据集管理添加到剪贴板中（也就是复制）
						clipboard.setPrimaryClip(clipData);

						Toast.makeText(getContext(), "复制成功", Toast.LENGTH_LONG).show();
					}
				});

				viewHolder.apply_cert.setVisibility(View.GONE);
				viewHolder.my_cert_loss.setVisibility(View.GONE);
				viewHolder.reissue_cert.setVisibility(View.GONE);
				viewHolder.revoke_cert.setVisibility(View.GONE);
				// change_cert appears only when getIsChange on the item's PNXSelectCertItem is
				// true. Setting it both ways keeps recycled cells from keeping an old visibility.
				if (item.getPNXSelectCertItem().getIsChange()){
					viewHolder.change_cert.setVisibility(View.VISIBLE);
				} else {
					viewHolder.change_cert.setVisibility(View.GONE);
				}
				viewHolder.cell_title_relativeLayout.setBackgroundColor(Color.parseColor("#5eafff"));

				// Each button below prefers the item's listener and falls back to the adapter
				// default.
				if (item.getUpdateBtnClickListener() != null) {
					viewHolder.update.setOnClickListener(item.getUpdateBtnClickListener());
				} else {
					// (optionally) add "default" handler if no handler found in item
					viewHolder.update.setOnClickListener(defaultRequestBtnClickListener);
				}

				if (item.getRevokeBtnClickListener() != null) {
					viewHolder.revoke.setOnClickListener(item.getRevokeBtnClickListener());
				} else {
					// (optionally) add "default" handler if no handler found in item
					viewHolder.revoke.setOnClickListener(defaultRequestBtnClickListener);
				}

				if (item.getChangeBtnClickListener() != null) {
					viewHolder.change_cert.setOnClickListener(item.getChangeBtnClickListener());
				} else {
					// (optionally) add "default" handler if no handler found in item
					viewHolder.change_cert.setOnClickListener(defaultRequestBtnClickListener);
				}
				break;
			}
			// Status "1" shows only the type, subject, algorithm and name fields, and the apply
			// button is the only visible action.
			case "1":{
				viewHolder.user_type.setText(item.getUserType());
				viewHolder.certSubject.setText(item.getCertSubject());
				viewHolder.signAlg.setText(item.getSignAlg());
				viewHolder.name.setText(item.getName());
				viewHolder.user_name.setText(item.getName());

				viewHolder.apply_cert.setVisibility(View.VISIBLE);
				viewHolder.my_cert_loss.setVisibility(View.GONE);
				viewHolder.reissue_cert.setVisibility(View.GONE);
				viewHolder.revoke_cert.setVisibility(View.GONE);
				viewHolder.change_cert.setVisibility(View.GONE);
				viewHolder.cell_title_relativeLayout.setBackgroundColor(Color.parseColor("#5eafff"));

				if (item.getApplyBtnClickListener() != null) {
					viewHolder.apply_cert.setOnClickListener(item.getApplyBtnClickListener());
				} else {
					// (optionally) add "default" handler if no handler found in item
					viewHolder.apply_cert.setOnClickListener(defaultRequestBtnClickListener);
				}
				break;
			}
			// Status "2" uses its own title colour and shows the loss marker and the revoke
			// action. Whether reissue is offered depends on the expiry check below.
			case "2":{
				viewHolder.user_type.setText(item.getUserType());
				viewHolder.certSubject.setText(item.getCertSubject());
				viewHolder.certIdNum.setText(item.getCertIdNum());
				viewHolder.beginTime.setText(item.getBeginTime());
				viewHolder.name.setText(item.getName());
				viewHolder.user_name.setText(item.getName());
				viewHolder.endTime.setText(item.getEndTime());
				viewHolder.end_time_content.setText(item.getEndTime().substring(item.getEndTime().indexOf(":") + 1));
				viewHolder.name.setText(item.getName());
				viewHolder.remainingTime.setText(item.getRemainingTime()+"");
				viewHolder.signAlg.setText(item.getSignAlg());
				viewHolder.cell_title_relativeLayout.setBackgroundColor(Color.parseColor("#9B9B9B"));

				viewHolder.apply_cert.setVisibility(View.GONE);
				viewHolder.my_cert_loss.setVisibility(View.VISIBLE);
				viewHolder.change_cert.setVisibility(View.GONE);
				// Reissue is offered while the current time is not after the certificate's
				// notAfter, so a certificate at exactly its end instant still qualifies.
				Date date = new Date();
				if (!date.after(item.getPNXSelectCertItem().getCertEntry().getNotAfter())){
					viewHolder.reissue_cert.setVisibility(View.VISIBLE);
					if (item.getReissueBtnClickListener() != null) {
						viewHolder.reissue_cert.setOnClickListener(item.getReissueBtnClickListener());
					} else {
						// (optionally) add "default" handler if no handler found in item
						viewHolder.reissue_cert.setOnClickListener(defaultRequestBtnClickListener);
					}
				} else {
					viewHolder.reissue_cert.setVisibility(View.GONE);
				}
				// revoke_cert is always shown for this status, with the item listener or the
				// default.
				viewHolder.revoke_cert.setVisibility(View.VISIBLE);

				if (item.getRevokeBtnClickListener() != null) {
					viewHolder.revoke_cert.setOnClickListener(item.getRevokeBtnClickListener());
				} else {
					// (optionally) add "default" handler if no handler found in item
					viewHolder.revoke_cert.setOnClickListener(defaultRequestBtnClickListener);
				}
			}
		}

		return cell;
	}

	// simple methods for register cell state changes
	public void registerToggle(int position) {
		if (unfoldedIndexes.contains(position))
			registerFold(position);
		else
			registerUnfold(position);
	}

	/**
	 * HashSet has only remove(Object), so the int is boxed and removed by value, unlike
	 * List.remove(int), which removes by index.
	 */
	public void registerFold(int position) {
		unfoldedIndexes.remove(position);
	}

	/**
	 * Adding a position already present leaves the set unchanged.
	 */
	public void registerUnfold(int position) {
		unfoldedIndexes.add(position);
	}

	public View.OnClickListener getDefaultRequestBtnClickListener() {
		return defaultRequestBtnClickListener;
	}

	// View lookup cache
	private static class ViewHolder {
		/**
		 * Holds the child views of one inflated cell, stored as its tag so rebinding skips
		 * findViewById.
		 */
		RelativeLayout cell_title_relativeLayout;
		ImageView my_cert_loss;

		TextView apply_cert;
		TextView reissue_cert;
		TextView revoke_cert;
		TextView change_cert;

		TextView user_type;
		TextView certAlg;
		TextView signAlg;
		TextView beginTime;
		TextView endTime;
		TextView name;
		TextView user_name;
		TextView certSubject;
		TextView certSubjectContent;
		TextView certIdNum;
		TextView rootKeyIdNum;
		TextView remainingTime;
		TextView organizationName;
		TextView certAlgContent;
		TextView rootKey;
		TextView end_time_content;

		TextView update;
		TextView revoke;

		ImageView certIdNumCopy;
		ImageView rootKeyCopy;
	}

	/**
	 * 设置默认请求监听器
	 * @param defaultRequestBtnClickListener default onClickListener for the item buttons
	 */
	public void setDefaultRequestBtnClickListener(View.OnClickListener defaultRequestBtnClickListener) {
		// Applies to buttons bound after this call. Cells already bound keep their listener until
		// getView runs for them again.
		this.defaultRequestBtnClickListener = defaultRequestBtnClickListener;
	}
}
