package im.qilin.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.qilin.app.data.AccountRepository
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Edit-profile page: avatar (picked from the photo picker, cropped square, uploaded), the profile
 * form and the birthday row, whose date picker saves the birthday on its own. The form fields start
 * from the current profile; [onSaved] runs after a successful save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    account: AccountRepository,
    accountToken: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile = account.profile.collectAsStateWithLifecycle()
    val start = profile.value
    val name = remember { mutableStateOf(start.displayName) }
    val email = remember { mutableStateOf(start.email) }
    val password = remember { mutableStateOf("") }
    val repeatPassword = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val cooldown = remember { mutableStateOf(0) }
    val handle = remember { mutableStateOf(start.publicId) }
    val handleError = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf(start.bio) }
    val saving = remember { mutableStateOf(false) }
    val pickBirthday = remember { mutableStateOf(false) }
    val birthday = remember { mutableStateOf(start.birthday) }
    val birthdayBusy = remember { mutableStateOf(false) }
    val avatarBusy = remember { mutableStateOf(false) }
    // A picked photo is cropped first; the crop screen replaces this page until it finishes.
    val cropUri = remember { mutableStateOf<Uri?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cropUri.value = uri
    }
    if (AvatarCropPage(cropUri, avatarBusy, scope) { jpeg ->
            // null means the avatar was uploaded and written into the profile.
            val err = withContext(Dispatchers.IO) { uploadAvatar(scope, account, jpeg) }
            avatarBusy.value = false
            showToast(context, err ?: "头像已更新")
        }
    ) return
    DeckScaffold(
        topBar = { DeckTopBar("编辑资料", onBack) },
        contentPadding = PaddingValues(12.dp),
    ) {
        ProfileEditDeckContent(
            profile, name, email, password, repeatPassword, code, sending, cooldown, handle, handleError,
            bio, saving, pickBirthday, birthday, avatarBusy, accountToken, picker, account, context, scope,
            onSaved,
        )
    }
    if (pickBirthday.value) {
        // The picker works in UTC midnights, so the stored yyyy-MM-dd maps to that day exactly.
        val initial = remember(birthday.value) {
            runCatching {
                LocalDate.parse(birthday.value.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull()
        }
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { pickBirthday.value = false },
            confirmButton = {
                BirthdayConfirmButton(pickerState, profile, scope, account, context, birthdayBusy, birthday, pickBirthday)
            },
            dismissButton = { TextButton(onClick = { pickBirthday.value = false }) { Text("取消") } },
        ) {
            DatePicker(state = pickerState)
        }
    }
}
