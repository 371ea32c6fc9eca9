package fenririo.adrama.mobile.fragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.adapter.HorizontalListAdapter;
import fenririo.adrama.model.HorizontalList;
import fenririo.adrama.service.RemoteConfig;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * One row per entry in letters. Each loader id is that entry's index, so the id, the adapter
 * position and the loadedLetters key are all the same number, 0 to 26.
 */
public class AlphabetFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final String[] letters = {
			"A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z", "#"
	};

	private HorizontalListAdapter adapter;

	private String category = RemoteConfig.getDefaultCategory();

	/**
	 * Keyed by loader id. A value is false until the first result for that letter has been
	 * applied.
	 */
	private final SparseBooleanArray loadedLetters = new SparseBooleanArray();

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout._mobile_fragment_horizontal_list, container, false);

		// Thiết lập toolbar
		ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		actionBar.setTitle(getString(R.string.alphabet));
		actionBar.setDisplayShowTitleEnabled(true);

		// Khởi tạo adapter với danh sách rỗng
		adapter = new HorizontalListAdapter(getActivity(), new ArrayList<>());

		// Cấu hình RecyclerView
		RecyclerView rvHorizontalList = view.findViewById(R.id.rvHorizontalList);
		rvHorizontalList.setHasFixedSize(true);
		rvHorizontalList.setLayoutManager(new LinearLayoutManager(view.getContext()));
		rvHorizontalList.setAdapter(adapter);

		// Lấy danh mục hiện tại từ SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
		category = prefs.getString("currentCategory", RemoteConfig.getDefaultCategory());

		// Khởi tạo dữ liệu
		adapter.clearItems();
		// Clearing both before re-adding keeps adapter rows and loader ids aligned when the view
		// is recreated.
		loadedLetters.clear();

		// Thêm các chữ cái và khởi tạo loaders
		for (int i = 0; i < letters.length; i++) {
			adapter.addItem(new HorizontalList(letters[i], null));
			// Keys are appended in increasing order, so indexOfKey(i) returns i later on.
			loadedLetters.append(i, false);
			LoaderManager.getInstance(this).restartLoader(i, null, this);
		}

		return view;
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String addOnCondition = "";
		// For the "all" category no filter is added. Otherwise the value is escaped and appended,
		// e.g. Action gives "AND category = 'Action'".
		if (!category.equals(getString(R.string.category_all))) {
			addOnCondition = String.format("AND %s = %s", "category", DatabaseUtils.sqlEscapeString(category));
		}

		// Đối với chữ cái đặc biệt (#)
		if (id == letters.length - 1) {
			return new CursorLoader(
					requireActivity(),
					VideoContract.VideoEntry.CONTENT_URI,
					null,
					"upper(substr(name, 1, 1)) NOT BETWEEN 'A' AND 'Z' " + addOnCondition,
					null,
					"release DESC"
			);
		}

		// Đối với chữ cái bình thường
		String selectionArgs = String.format("upper(substr(name, 1, 1)) = ? %s", addOnCondition);
		return new CursorLoader(
				requireActivity(),
				VideoContract.VideoEntry.CONTENT_URI,
				null,
				selectionArgs,
				new String[]{letters[id]},
				"release DESC"
		);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		final int loaderId = loader.getId();

		// Kiểm tra xem loader này có phải là loader đã đăng ký hay không
		if (loadedLetters.indexOfKey(loaderId) < 0) {
			data.close();
			LoaderManager.getInstance(this).destroyLoader(loaderId);
			return;
		}

		// Kiểm tra xem loader đã được xử lý chưa: only the same cursor delivered again is skipped
		if (loadedLetters.get(loaderId) && adapter.getItem(loaderId).getCursor() == data) {
			return;
		}

		// Đánh dấu loader đã được xử lý
		loadedLetters.put(loaderId, true);

		// Lấy vị trí của loader trong adapter
		int position = loadedLetters.indexOfKey(loaderId);

		// Xử lý kết quả truy vấn
		if (data != null && data.moveToFirst() && data.getCount() > 0) {
			adapter.updateItemCursor(position, data);
			adapter.showItem(loaderId);
		} else {
			adapter.updateItemCursor(position, null);
			adapter.hideItem(loader.getId());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		final int loaderId = loader.getId();
		int key = loadedLetters.indexOfKey(loaderId);
		adapter.updateItemCursor(key, null);
	}

}
