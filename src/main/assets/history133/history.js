var orders196 = location.pathname.indexOf('orders196') >= 0, orders = {}, live = {}, calls = {}, seq = 0;
var LABEL = {SEARCHING:'Mencari driver',ACCEPTED:'Driver ditemukan',TO_PICKUP:'Driver menuju penjemputan',ARRIVED:'Driver tiba',PICKED_UP:'Pesanan sudah diambil',ON_TRIP:'Dalam perjalanan',DELIVERING:'Dalam pengantaran',COMPLETED:'Selesai',DELIVERED:'Terkirim',CANCELLED:'Dibatalkan',EXPIRED:'Waktu habis'};
function $(id){ return document.getElementById(id); }
function act(a){ HomeNative.action(a); }
function esc(s){ return String(s == null ? '' : s).replace(/[&<>"']/g, function(c){ return '&#' + c.charCodeAt(0) + ';'; }); }
function status(o){ return String(o.status || o.state || '').toUpperCase(); }
function finished(o){ return /CANCEL|COMPLETE|DELIVERED|FINISHED|REJECT|EXPIRE|TIMEOUT|DONE/.test(status(o)); }
function rupiah(n){ return 'Rp' + Number(n || 0).toLocaleString('id-ID'); }
function when(t){ return t ? new Date(Number(t)).toLocaleString('id-ID') : ''; }
function tool(label, a){ return '<button data-a="' + esc(a) + '">' + label + '</button>'; }
$('title').textContent = orders196 ? 'Pesanan' : 'Riwayat';
$('other').textContent = orders196 ? 'Riwayat' : 'Pesanan aktif';
$('other').setAttribute('data-a', orders196 ? 'history' : 'orders');
document.addEventListener('click', function(e){ var a = e.target.getAttribute('data-a'); if (a) act(a); });

function render(){
  var ids = Object.keys(orders).sort(function(a, b){ return (orders[b].createdAt || 0) - (orders[a].createdAt || 0); });
  var html = '';
  ids.forEach(function(id){
    var o = orders[id], d = (live[id] && live[id].driver) || o.driver || {}, l = live[id], done = finished(o);
    html += '<div class="card' + (done ? ' done' : '') + '"><h2>' + esc(o.service || 'Pesanan') + '</h2>'
      + '<p class="status">' + esc(LABEL[status(o)] || status(o) || 'Status belum tersedia') + '</p>'
      + '<p>' + esc(o.from || o.pickup || '') + ' → ' + esc(o.to || o.destination || '') + '</p>'
      + '<p>' + rupiah(o.fare) + ' · ' + esc(when(o.createdAt)) + ' · #' + esc(id) + '</p>'
      + (d.name || o.driverName ? '<p>Driver: ' + esc(d.name || o.driverName) + ' ' + esc(d.plate || o.driverPlate || '') + '</p>' : '')
      + (l ? '<p>' + (l.driverLocation106 ? 'Lokasi driver: ' + l.driverLocation106.lat.toFixed(5) + ', ' + l.driverLocation106.lon.toFixed(5) : 'Lokasi driver: ' + esc(l.locationState295)) + '</p>' : '')
      + '<div class="tools">'
      + (done ? tool('Rincian', 'detail:' + id) + tool('Foto bukti', 'evidence324:' + id) + tool('Bukti antar', 'proof150:' + id) + tool('Pesan lagi', 'rebook150:' + id)
              : tool('Lacak', 'track311:' + id) + tool('Pantau', 'watch324:' + id) + tool('Chat', 'contact325:chat:' + id) + tool('Telepon', 'contact325:call:' + id) + tool('PIN', 'pin318:' + id))
      + tool('Salin', 'copy141:' + (o.service || 'Pesanan') + ' #' + id + '\n' + (o.from || '') + ' → ' + (o.to || '') + '\n' + rupiah(o.fare))
      + '<button onclick="support(\'' + esc(id) + '\')">Bantuan</button></div></div>';
  });
  $('list').innerHTML = html;
}

window.HistoryApp = { receive: function(p){
  orders = p.orders || orders;
  if (p.photo) $('photo').src = p.photo;
  var n = Object.keys(orders).length;
  $('state').innerHTML = p.loading ? 'Memuat pesanan…'
    : p.error ? esc(p.errorMessage196 || 'Pesanan belum dapat dimuat.') + ' ' + tool('Coba lagi', 'refresh') + tool('Masuk Google', 'login195')
    : n ? n + ' pesanan' : 'Belum ada pesanan.';
  render();
} };
window.HomeApp = { setLocation: function(text){ $('loc').textContent = text; } };
window.OrdersLive295 = { receive: function(p){ live[p.id] = p; render(); } };
window.OrderUpdates324 = { receive: function(id, kind, data, message){
  $('sheetTitle').textContent = (kind == 'watch' ? 'Pantau pesanan #' : 'Foto bukti #') + id;
  if (kind == 'watch' && data) { orders[id] = data.order; render(); }
  $('sheetBody').innerHTML = message ? '<p>' + esc(message) + '</p>' : '<pre>' + esc(JSON.stringify(kind == 'watch' ? data.order : data, null, 2)) + '</pre>';
  $('sheet').style.display = 'block';
} };
window.FullscreenTracking314 = { close: function(){
  if ($('support').style.display == 'block') { CustomerSupport139.close(); return true; }
  if ($('sheet').style.display != 'block') return false;
  $('sheet').style.display = 'none';
  return true;
} };

function ask(body, then){
  body.requestId = 'r' + (++seq); calls[body.requestId] = then;
  SupportNative139.request(JSON.stringify(body));
}
function support(id){
  $('support').style.display = 'block'; $('sMsg').textContent = 'Memuat pesanan…';
  SupportNative139.visible(true);
  ask({operation: 'list'}, function(ok, body){
    if (!ok) { $('sMsg').textContent = body; return; }
    var list = JSON.parse(body) || {};
    $('sOrder').innerHTML = Object.keys(list).map(function(k){ return '<option value="' + esc(k) + '"' + (k == id ? ' selected' : '') + '>' + esc((list[k].service || 'Pesanan') + ' #' + k) + '</option>'; }).join('');
    $('sMsg').textContent = '';
  });
}
function report(){
  var order = $('sOrder').value, text = $('sDesc').value.trim();
  if (!order || text.length < 5) { $('sMsg').textContent = 'Pilih pesanan dan tulis kendala minimal 5 huruf.'; return; }
  ask({operation: 'create', orderId: order, id: 'i' + Date.now(), category: $('sCat').value, description: text}, function(ok){
    $('sMsg').textContent = ok ? 'Laporan terkirim. Tim SatSet akan meninjau.' : 'Laporan belum terkirim. Coba lagi.';
    if (ok) $('sDesc').value = '';
  });
}
window.CustomerSupport139 = {
  receive: function(id, ok, body){ var f = calls[id]; delete calls[id]; if (f) f(ok, body); },
  close: function(){ $('support').style.display = 'none'; SupportNative139.visible(false); }
};
HomeNative.ready();
