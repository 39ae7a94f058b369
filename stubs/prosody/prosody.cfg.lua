-- Prosody config for local runs and tests of Qilin (XMPP side of the stub servers).
-- Data, pid, log and admin socket live under $QILIN_PROSODY_DATA (stubs/start.sh sets it to a temp dir).
local dir = ENV_QILIN_PROSODY_DATA or "/tmp/qilin-prosody"
data_path = dir
pidfile = dir .. "/prosody.pid"
admin_socket = dir .. "/prosody.sock"
log = { info = dir .. "/prosody.log", error = dir .. "/prosody.err" }
certificates = dir
run_as_root = true
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
http_ports = {}
https_ports = {}
admins = { "guard@im.localhost" }
modules_enabled = {
  "roster", "saslauth", "disco", "carbons", "pep", "private", "vcard", "vcard4", "ping",
  "lastactivity", "mam", "offline", "blocklist", "admin_shell", "admin_adhoc", "time",
  "version", "uptime", "posix"
}
modules_disabled = { "s2s", "tls" }
allow_registration = false
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
default_archive_policy = true
archive_expires_after = "1y"
max_archive_query_results = 100

VirtualHost "im.localhost"
  authentication = "internal_plain"

Component "conference.im.localhost" "muc"
  modules_enabled = { "muc_mam" }
  restrict_room_creation = false
  muc_room_default_persistent = true
  muc_room_locking = false
  muc_log_by_default = true
  muc_log_expires_after = "1y"

Component "chatrooms.im.localhost" "muc"
  modules_enabled = { "muc_mam" }
  restrict_room_creation = "admin"
  muc_room_default_persistent = true
  muc_room_default_public = true
  muc_room_locking = false
  muc_log_all_rooms = true
  muc_log_expires_after = "1y"
