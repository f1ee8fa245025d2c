/*
 * Applies the result of loading or saving the user's own profile. It stores the settings, records
 * the verified flag and shows a confirmation only when a save was pending.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ProfileSettings

internal suspend fun ChatViewModel.handleMyProfileResult(
    status: String,
    profileSettings: ProfileSettings?,
    errorCode: String?
) {
    pendingMyProfileRequest = false
    if (status == "success" && profileSettings != null) {
        setMyProfileSettings(profileSettings)
        rememberVerifiedUser(profileSettings.nickname, profileSettings.isVerified)
        setMyProfileState("success")
        if (pendingMyProfileSave) {
            showMyProfileInfo("Профиль сохранен")
        }
        // The save flag is cleared on both paths, so the confirmation shows once per save.
        pendingMyProfileSave = false
    } else {
        // An unauthorized code gets its own state; every other failure becomes error.
        setMyProfileState(if (errorCode == "unauthorized") "unauthorized" else "error")
        showMyProfileError(profileSettingsErrorMessage(errorCode))
        pendingMyProfileSave = false
    }
}
