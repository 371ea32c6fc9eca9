package fenririo.adrama.mobile.fragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.adapter.HorizontalListAdapter;
import fenririo.adrama.model.HorizontalList;
import fenririo.adrama.util.VideoHelper;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

/**
 * A single row of favorite videos. A placeholder text is shown instead when there are none.
 */
public class FavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private RecyclerView recyclerView;
	private TextView placeholderText;
	private HorizontalListAdapter adapter;

	/**
	 * Reset before each reload so that only the first result after it is applied.
	 */
	private boolean hasLoaded;

	/**
	 * This starts at 0, so the first onResume with at least one favorite always reaches the restartLoader()
	 * call.
	 */
	private int lastFavoriteCount;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout._mobile_fragment_horizontal_list, container, false);

		// Thiết lập toolbar
		ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setTitle(getString(R.string.favorite));
		actionBar.setDisplayShowTitleEnabled(true);

		// Cấu hình văn bản placeholder
		placeholderText = view.findViewById(R.id.txtPlaceholder);
		placeholderText.setText(getString(R.string.favorite_description));
		placeholderText.setVisibility(View.GONE);

		// Khởi tạo adapter với danh sách rỗng
		adapter = new HorizontalListAdapter(getActivity(), new ArrayList<>());
		adapter.addItem(new HorizontalList(getString(R.string.favorite), null));

		// Cấu hình RecyclerView
		recyclerView = view.findViewById(R.id.rvHorizontalList);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		recyclerView.setAdapter(adapter);

		return view;
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Lấy danh sách phim yêu thích
		Set<String> keys = VideoHelper.getFavorite(getActivity());
		// The keys are joined with "','", e.g. {k1, k2} gives k1','k2. The selection wraps this as
		// key IN ('k1','k2').
		String keyString = TextUtils.join("','", keys);

		// Truy vấn cơ sở dữ liệu với danh sách phim yêu thích
		return new CursorLoader(
				requireActivity(),
				VideoContract.VideoEntry.CONTENT_URI,
				null,
				"key IN ('" + keyString + "')",
				null,
				"name"
		);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// Kiểm tra xem đã tải dữ liệu chưa
		if (hasLoaded) {
			return;
		}

		// Đánh dấu đã tải dữ liệu
		hasLoaded = true;

		// Kiểm tra xem có dữ liệu hay không
		boolean hasData = data != null && data.moveToFirst();

		// Cập nhật hiển thị dựa trên việc có dữ liệu hay không
		placeholderText.setVisibility(hasData ? View.INVISIBLE : View.VISIBLE);
		recyclerView.setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);

		// Cập nhật adapter với dữ liệu nếu có
		if (hasData) {
			adapter.updateItemCursor(0, data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.updateItemCursor(0, null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Kiểm tra số lượng phim yêu thích hiện tại
		int favoriteCount = VideoHelper.getFavorite(getActivity()).size();

		// Cập nhật hiển thị dựa trên số lượng phim yêu thích
		if (favoriteCount == 0) {
			lastFavoriteCount = 0;
			placeholderText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.INVISIBLE);
			return;
		}

		// Nếu số lượng phim yêu thích thay đổi, tải lại dữ liệu
		if (lastFavoriteCount != favoriteCount) {
			lastFavoriteCount = favoriteCount;
			hasLoaded = false;
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
	}

}
