package fenririo.adrama.mobile.fragment;

import fenririo.adrama.R;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.LocaleHelper;
import fenririo.adrama.util.UpdateHelper;
import fenririo.adrama.util.VideoHelper;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

// Lớp SettingsFragment: Đây là một mảnh (Fragment) dùng để quản lý các cài đặt của ứng dụng.
// Người dùng có thể thay đổi ngôn ngữ, kiểm tra cập nhật, xóa lịch sử xem, và bật/tắt chế độ TV.
public class SettingsFragment extends PreferenceFragmentCompat {

	@Override
	 public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		  addPreferencesFromResource(R.xml.preferences);

		  // Thêm tùy chọn thay đổi ngôn ngữ
		  setupLanguagePreference();
		  // Thêm tùy chọn kiểm tra cập nhật
		  setupUpdatePreference();
		  // Thêm tùy chọn xóa lịch sử xem
		  setupClearHistoryPreference();
		  // Thêm tùy chọn bật/tắt chế độ TV
		  setupTvModePreference();
	}

	private void setupLanguagePreference() {
		  // Lấy tùy chọn ListPreference cho ngôn ngữ
		  ListPreference languagePreference = findPreference("language");
		  // Gán sự kiện thay đổi giá trị cho tùy chọn ngôn ngữ
		  languagePreference.setOnPreferenceChangeListener(this::onLanguageChanged);
	}

	private void setupUpdatePreference() {
		  // Lấy tùy chọn cho việc kiểm tra cập nhật
		  Preference updatePreference = findPreference("checkUpdate");
		  // Hiển thị phiên bản hiện tại của ứng dụng
		  updatePreference.setSummary(getString(R.string.current_version, "6.1.5"));
		  // Gán sự kiện khi người dùng nhấn vào tùy chọn
		  updatePreference.setOnPreferenceClickListener(this::checkForUpdate);
	}

	private void setupClearHistoryPreference() {
		  // Lấy tùy chọn xóa lịch sử xem
		  Preference clearHistoryPreference = findPreference("clearHistory");
		  // Gán sự kiện khi người dùng nhấn vào tùy chọn để xác nhận xóa lịch sử
		  clearHistoryPreference.setOnPreferenceClickListener(this::onClearHistoryClick);
	}

	private void setupTvModePreference() {
		  // Lấy tùy chọn bật/tắt chế độ TV
		  SwitchPreferenceCompat tvModePreference = findPreference("tvMode");
		  // On devices that are not an Android box, the switch is passed to removePreference() on the
		  // preference screen and gets no listener.
		  if (!AppUtils.isAndroidBox(getActivity())) {
				// Nếu không phải Android Box, xóa tùy chọn chế độ TV khỏi màn hình Cài đặt
				getPreferenceScreen().removePreference(tvModePreference);
				return;
		  }
		  // Gán sự kiện khi người dùng thay đổi trạng thái bật/tắt chế độ TV
		  tvModePreference.setOnPreferenceChangeListener(((preference, newValue) -> onTvModeChanged(tvModePreference, preference, newValue)));
	}

	/**
	 * Returning false here and in onClearHistoryClick leaves the default click handling in place.
	 */
	private boolean checkForUpdate(Preference preference) {
		  // Gọi hàm kiểm tra cập nhật trong trường hợp người dùng chọn kiểm tra
		  UpdateHelper.checkUpdate(getActivity(), true);
		  return false;
	}

	private boolean onClearHistoryClick(Preference preference) {
		  // Hiển thị thông báo xác nhận xóa lịch sử xem
		  AppUtils.displayConfirmDialog(getActivity(), getString(R.string.clear_history_title), getString(R.string.clear_history_message),
			  true, d -> onClearHistoryConfirmed(d));
		  return false;
	}

	private void onClearHistoryConfirmed(androidx.appcompat.app.AlertDialog dialog) {
		  // Xóa lịch sử xem khi người dùng xác nhận
		  VideoHelper.clearWatchingList(getActivity());
	}

	/**
	 * Returning false rejects the change, so the saved language is unchanged. The new value is
	 * applied only through setLocale after the dialog's confirm callback runs.
	 */
	private boolean onLanguageChanged(Preference preference, Object newValue) {
		  // Hiển thị thông báo xác nhận khi người dùng thay đổi ngôn ngữ
		  AppUtils.displayConfirmDialog(getActivity(), getString(R.string.restart_app_title),
			  getString(R.string.restart_app_message), true, d -> onLanguageConfirmed(newValue, d));
		  return false;
	}

	private void onLanguageConfirmed(Object newLocale, androidx.appcompat.app.AlertDialog dialog) {
		  // Thay đổi ngôn ngữ của ứng dụng và khởi động lại ứng dụng
		  LocaleHelper.setLocale(getActivity(), newLocale.toString());
		  AppUtils.restartApp(getActivity());
	}

	/**
	 * Unlike the language setting, the new switch value is accepted right away. The dialog's
	 * second callback sets the switch back to the previous value.
	 */
	private boolean onTvModeChanged(SwitchPreferenceCompat tvModePreference, Preference preference, Object newValue) {
		  // Hiển thị thông báo xác nhận khi người dùng thay đổi chế độ TV
		  boolean tvMode = (boolean) newValue;
		  AppUtils.displayConfirmDialog(getActivity(), getString(R.string.restart_app_title),
			  getString(R.string.restart_app_message), true, d -> onTvModeRestartConfirmed(d), v -> tvModePreference.setChecked(!tvMode));
		  return true;
	}

	private void onTvModeRestartConfirmed(androidx.appcompat.app.AlertDialog dialog) {
		  // Khởi động lại ứng dụng khi người dùng xác nhận thay đổi chế độ TV
		  AppUtils.restartApp(getActivity());
	}

}
