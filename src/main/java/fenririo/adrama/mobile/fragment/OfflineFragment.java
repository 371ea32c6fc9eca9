package fenririo.adrama.mobile.fragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.adapter.VideoAdapter;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

// Lớp OfflineFragment: Đây là một mảnh (Fragment) dùng để hiển thị danh sách phim và tập phim đã tải về (offline).
// Nó cũng cho phép người dùng xóa dữ liệu offline và kiểm tra tình trạng bộ nhớ.
public class OfflineFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	// Mã yêu cầu khi mở trình phát ngoại vi để lấy thông tin offline
	private static final int EXTERNAL_INFO_REQUEST = 0;

	// Các trạng thái của trình phát ngoại vi
	private static final class ExternalState {
		/**
		 * Cycle: onResume sets LAUNCHED and asks the external player for data. The result sets
		 * FETCHED. The next onResume, which follows that result, sets NONE instead of launching
		 * again. The resume after that fetches again.
		 */
		static final int NONE = 0;
		static final int LAUNCHED = 1;
		static final int FETCHED = 2;
	}

	private final String listKey = "list";
	/**
	 * lastMovieCount starts here. Any non-empty result then differs from it and causes the first
	 * database query.
	 */
	private final int initialCount = 0; // Số lượng phim ban đầu
	private int externalState = ExternalState.NONE; // Trạng thái của trình phát ngoại vi (external player)
	/* UI components declarations */
	private ProgressDialog progressDialog; // Hộp thoại tiến trình
	private View emptyView; // Giao diện hiển thị khi không có dữ liệu
	private View offlineView; // Giao diện hiển thị dữ liệu offline
	private ProgressBar storageProgress; // Thanh tiến trình hiển thị dung lượng bộ nhớ
	private TextView storageText; // Văn bản hiển thị trạng thái bộ nhớ
	private TextView offlineMoviesText; // Văn bản hiển thị số lượng phim offline
	private TextView offlineEpisodesText; // Văn bản hiển thị số lượng tập phim offline
	private RecyclerView offlineRecyclerView; // RecyclerView để hiển thị danh sách phim và tập phim
	private ImageButton clearButton; // Nút xóa dữ liệu offline

	/* Data variables */
	private int lastMovieCount; // Số lượng phim cuối cùng đã cập nhật
	private boolean dataLoaded; // Kiểm tra dữ liệu đã tải xong hay chưa
	private JSONObject playerExtInfo; // Thông tin của trình phát ngoại vi
	private ArrayList<String> offlineKeys; // Danh sách khóa dữ liệu offline

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout._mobile_fragment_offline_movies, container, false);
		AppCompatActivity activity = (AppCompatActivity) requireActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.offline));
		lastMovieCount = initialCount;
		offlineKeys = new ArrayList<>();
		playerExtInfo = RemoteConfig.getPlayerExtInfo();
		storageProgress = view.findViewById(R.id.pgbStorage);
		storageText = view.findViewById(R.id.txtStorage);
		offlineMoviesText = view.findViewById(R.id.txtOfflineMovies);
		offlineEpisodesText = view.findViewById(R.id.txtOfflineEpisodes);
		offlineRecyclerView = view.findViewById(R.id.rvOfflineMovies);
		offlineRecyclerView.setHasFixedSize(true);
		offlineRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
		emptyView = view.findViewById(R.id.viewEmpty);
		offlineView = view.findViewById(R.id.viewOffline);
		emptyView.setVisibility(View.VISIBLE);
		offlineView.setVisibility(View.GONE);
		// This dialog cannot be cancelled. It stays until updateData runs or the view is
		// destroyed.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.loading_ads));
		progressDialog.setCancelable(false);
		progressDialog.setInverseBackgroundForced(false);
		progressDialog.show();
		clearButton = view.findViewById(R.id.btnClear);
		clearButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that is not OK carries no list, so it shows as empty.
		if (requestCode == EXTERNAL_INFO_REQUEST) {
			handleExternalResult(resultCode == Activity.RESULT_OK ? data : new Intent());
		}
	}

	@Override
	public void onClick(View v) {
		// Sends the keys that passed validation in the last updateData to the external app under
		// "clear".
		Intent intent = AppUtils.externalOfflineIntent(playerExtInfo);
		intent.putStringArrayListExtra("clear", offlineKeys);
		startActivity(intent);
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The args bundle must be present and must hold the "list" array. Each key is escaped and
		// joined, e.g. {a, b} gives key IN ('a','b').
		ArrayList<String> keys = Objects.requireNonNull(args).getStringArrayList(listKey);
		ArrayList<String> escapedKeys = new ArrayList<>();
		for (String key : keys) {
			escapedKeys.add(DatabaseUtils.sqlEscapeString(key));
		}
		return new CursorLoader(
				requireContext(),
				VideoContract.VideoEntry.CONTENT_URI,
				null,
				"key IN (" + TextUtils.join(",", escapedKeys) + ")",
				null,
				null
		);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// Only the first result after a reload request is applied. updateData resets this flag
		// when it asks for a new query.
		if (dataLoaded)
			return;

		dataLoaded = true;
		boolean hasData = data != null && data.moveToFirst();
		emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
		offlineView.setVisibility(hasData ? View.VISIBLE : View.GONE);
		if (hasData) {
			VideoAdapter adapter = new VideoAdapter(getActivity(), data);
			offlineRecyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppUtils.isExtPlayerInstalled(requireContext(), playerExtInfo)) {
			launchExternalPlayer();
		} else {
			// Without the external player an empty object is used. This dismisses the dialog and
			// shows the empty view.
			updateData(new JSONObject());
		}
	}

	private void handleExternalResult(Intent data) {
		JSONObject offlineList;
		try {
			// Any failure to read or parse OFFLINE_DATA falls back to an empty list.
			offlineList = new JSONObject(data.getStringExtra("OFFLINE_DATA"));
		} catch (Exception e) {
			offlineList = new JSONObject();
		}
		updateData(offlineList);
		// Set after the update so that the onResume following this result does not launch the
		// player again.
		externalState = ExternalState.FETCHED;
	}

	private void launchExternalPlayer() {
		if (externalState == ExternalState.FETCHED) {
			externalState = ExternalState.NONE;
		} else {
			externalState = ExternalState.LAUNCHED;
			startActivityForResult(AppUtils.externalInfoIntent(playerExtInfo), EXTERNAL_INFO_REQUEST);
		}
	}

	/**
	 * offlineList maps external keys to ints. A key counts as an episode when its int passes
	 * isOfflineValid and extractExternalKey returns a pair. Movies are the distinct pair.first
	 * values. For example, three valid keys with two different firsts give 2 movies and 3
	 * episodes.
	 */
	public void updateData(@NonNull JSONObject offlineList) {
		offlineKeys.clear();
		Set<String> movieKeys = new HashSet<>();
		int episodeCount = 0;
		Iterator<String> keys = offlineList.keys();
		while (keys.hasNext()) {
			try {
				String key = keys.next();
				if (!VideoHelper.isOfflineValid(offlineList.optInt(key))) {
					continue;
				}
				Pair<String, Integer> pair = VideoHelper.extractExternalKey(key);
				if (pair == null) {
					continue;
				}
				offlineKeys.add(key);
				movieKeys.add(pair.first);
				episodeCount++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (movieKeys.isEmpty()) {
			lastMovieCount = initialCount;
			emptyView.setVisibility(View.VISIBLE);
			offlineView.setVisibility(View.GONE);
			return;
		}

		emptyView.setVisibility(View.GONE);
		offlineView.setVisibility(View.VISIBLE);
		offlineMoviesText.setText(String.valueOf(movieKeys.size()));
		offlineEpisodesText.setText(String.valueOf(episodeCount));

		long totalMemory = AppUtils.getTotalExternalMemorySize();
		long availableMemory = AppUtils.getAvailableExternalMemorySize();
		// Used percentage. The multiplication happens in long before the cast. For example, 64 GB
		// total and 16 GB free gives 100 - 25 = 75.
		int progress = 100 - (int) (100 * availableMemory / totalMemory);
		storageProgress.setMax(100);
		storageProgress.setProgress(progress);
		storageText.setText(getString(R.string.offline_storage, AppUtils.formatSize(totalMemory), AppUtils.formatSize(availableMemory)));

		// The query uses the distinct movie keys, not the episode keys, and runs again only when
		// the movie count changes.
		if (lastMovieCount != movieKeys.size()) {
			dataLoaded = false;
			lastMovieCount = movieKeys.size();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(listKey, new ArrayList<>(movieKeys));
			LoaderManager.getInstance(this).restartLoader(0, bundle, this);
		}
	}
}
