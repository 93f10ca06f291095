#!/bin/bash
# Makes ready and starts the local servers that runs and tests of the app need: the XMPP server
# (prosody, stubs/prosody.cfg.lua) on 127.0.0.1:5222 and the chat service stand-in
# (stubs/ChatService.java) on 127.0.0.1:443. Key and trust stores, the hosts file for the JVM,
# data and logs go to stubs/run. A second call finds the servers running and leaves them be.
set -euo pipefail
cd "$(dirname "$0")/.."
run=stubs/run
mkdir -p "$run/prosody-data"

if ! command -v aapt >/dev/null || ! command -v prosody >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res prosody
fi

if [ ! -f "$run/service.p12" ]; then
    rm -f "$run/truststore.jks" "$run/service.pem"
    keytool -genkeypair -keystore "$run/service.p12" -storetype PKCS12 -storepass changeit \
        -alias service -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat-service.example \
        -ext san=dns:chat-service.example,dns:chatservice.example
fi
if [ ! -f "$run/truststore.jks" ]; then
    keytool -exportcert -rfc -keystore "$run/service.p12" -storepass changeit -alias service \
        -file "$run/service.pem"
    keytool -importcert -noprompt -keystore "$run/truststore.jks" -storetype JKS \
        -storepass changeit -alias service -file "$run/service.pem"
fi
echo "127.0.0.1 localhost chat.example conference.chat.example chat-service.example chatservice.example" \
    > "$run/hosts"

listening() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

grep -v '^#' stubs/users.properties | while IFS='=,' read -r email pass user xmpp_pass rest; do
    if [ -n "$user" ]; then
        prosodyctl --config stubs/prosody.cfg.lua register "$user" chat.example "$xmpp_pass"
    fi
done

if ! listening 5222; then
    nohup prosody --config stubs/prosody.cfg.lua -F >> "$run/prosody.out" 2>&1 &
fi
if ! listening 443; then
    nohup java stubs/ChatService.java stubs >> "$run/chat-service.log" 2>&1 &
fi

for port in 5222 443; do
    for i in $(seq 60); do
        listening $port && break
        [ "$i" = 60 ] && { echo "services.sh: nothing answers on port $port (see $run)" >&2; exit 1; }
        sleep 1
    done
done
echo "services.sh: prosody on 5222 and the chat service on 443 are running"
