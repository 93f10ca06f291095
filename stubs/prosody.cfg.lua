-- Config of the local XMPP server (Debian's prosody 0.12) for runs and tests of the app.
-- stubs/services.sh starts it from the repository root, so relative paths start there.
-- Only client connections on 127.0.0.1:5222, no TLS, no server-to-server, no HTTP.

run_as_root = true
data_path = "stubs/run/prosody-data"
pidfile = "../prosody.pid" -- relative to data_path
log = { info = "stubs/run/prosody.log" }
certificates = "run" -- relative to this file; no TLS is set up

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = { "roster", "saslauth", "disco", "ping" }
-- No s2s; no offline store, so messages to an absent user are not kept for a later run.
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
    restrict_room_creation = false
