(function () {
  var box = document.getElementById('inbox');
  var data = {items: [], error: '', focus: ''};
  try {
    var raw = atob(document.getElementById('payload').textContent.trim());
    data = JSON.parse(decodeURIComponent(escape(raw)));
  } catch (e) { data.error = 'Notifikasi belum dapat dibaca.'; }
  var read = [];
  try { read = JSON.parse(SatSetInbox408.readState()) || []; } catch (e) {}

  function esc(s) { return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; }); }
  function key(item) { return item._id || item.id || ''; }
  function when(item) { var t = item.createdAt || item.timestamp || item.time; return t ? new Date(Number(t)).toLocaleString('id-ID') : ''; }

  var html = '<header><button data-a="back" aria-label="Kembali">‹</button><h1>Notifikasi</h1>'
    + '<button data-a="refresh" aria-label="Muat ulang">↻</button></header>';
  if (data.focus === '__loading426') {
    html += '<p class="empty">Memuat notifikasi…</p>';
  } else {
    html += '<div class="bar"><span>' + data.items.length + ' notifikasi</span>'
      + (data.items.length ? '<button data-a="manage">Hapus notifikasi</button>' : '') + '</div>';
    if (data.error) html += '<p class="error">' + esc(data.error) + '</p>';
    if (!data.items.length && !data.error) html += '<p class="empty">Belum ada notifikasi. Informasi pesanan dan pengumuman SatSet akan tampil di sini.</p>';
    data.items.forEach(function (item) {
      var id = key(item), priority = String(item.priority || '').toUpperCase();
      html += '<div class="item' + (read.indexOf(id) < 0 ? ' unread' : '') + (id === data.focus ? ' focus' : '') + '" data-a="detail:' + esc(id) + '">'
        + '<h2>' + (priority === 'DARURAT' || priority === 'PENTING' ? '<span class="tag">' + priority + '</span>' : '') + esc(item.title || 'Informasi SatSet') + '</h2>'
        + '<p>' + esc(item.message || item.body || '') + '</p><time>' + esc(when(item)) + '</time></div>';
    });
  }
  box.innerHTML = html;

  box.addEventListener('click', function (e) {
    var node = e.target;
    while (node && node !== box && !node.getAttribute('data-a')) node = node.parentNode;
    if (!node || node === box) return;
    var action = node.getAttribute('data-a');
    if (action.indexOf('detail:') === 0) {
      var id = action.substring(7);
      if (read.indexOf(id) < 0) {
        read.push(id);
        while (JSON.stringify(read).length >= 30000) read.shift();
        SatSetInbox408.saveReadState(JSON.stringify(read));
      }
      node.className = node.className.replace(' unread', '');
    }
    SatSetInbox408.perform(action);
  });

  if (data.focus && data.focus !== '__loading426') {
    var target = null;
    data.items.forEach(function (item) { if (key(item) === data.focus) target = item; });
    if (target) SatSetInbox408.perform('detail:' + data.focus);
  }
})();
