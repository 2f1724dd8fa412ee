"""Stand-in for the mobile-authentication server, which is outside code: for tests and tries only.
python3 stubs/mauth_server.py PORT APPID SECRET DIR [CERT KEY] serves 127.0.0.1:PORT, over TLS with CERT and KEY.
A request is one line `appID secretKey COMMAND user arg...`, each field in Base64; the answer one line `code [data]`,
data in Base64. Users and devices are kept in memory; certificates are signed by DIR/ca.crt, made when missing."""
import base64, os, secrets, socketserver, ssl, subprocess, sys

PARAMS, USER_NOT_EXIST, DEVICE_NOT_EXIST = 0x0A000007, 0x0A020000, 0x0A030000
port, appid, secret, store = sys.argv[1:5]
ca = [os.path.join(store, 'ca.crt'), os.path.join(store, 'ca.key')]
openssl = lambda *args, data=None: subprocess.run(('openssl',) + args, input=data, capture_output=True, check=True).stdout
if not os.path.exists(ca[0]):
    openssl('req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-subj', '/CN=stand-in CA', '-keyout', ca[1], '-out', ca[0])
users, devices = {}, {}


def answer(cmd, user, args):
    if cmd == 'REGUSER':
        users[user] = secrets.token_hex(8)
        return 0, users[user].encode()
    if user not in users:
        return USER_NOT_EXIST, b''
    if cmd == 'REGDEVICE':
        devices[user] = args[0]
    if user not in devices:
        return DEVICE_NOT_EXIST, b''
    if cmd == 'CERT':
        return 0, openssl('x509', '-req', '-inform', 'DER', '-CA', ca[0], '-CAkey', ca[1], '-outform', 'DER', data=args[0])
    return (0, b'') if cmd in ('USER', 'DEVICE', 'REGDEVICE') else (PARAMS, b'')


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            f = [base64.b64decode(x) for x in line.strip().split(b' ')]
            code, data = answer(f[2].decode(), f[3].decode(), f[4:]) if f[:2] == [appid.encode(), secret.encode()] \
                else (PARAMS, b'')
            self.wfile.write(b'%d %s\n' % (code, base64.b64encode(data)) if data else b'%d\n' % code)


server = socketserver.ThreadingTCPServer(('127.0.0.1', int(port)), Handler)
if len(sys.argv) > 6:
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(sys.argv[5], sys.argv[6])
    server.socket = tls.wrap_socket(server.socket, server_side=True)
print('ready', flush=True)
server.serve_forever()
