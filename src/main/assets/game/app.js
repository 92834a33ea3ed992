'use strict';
// The page's side of the PetHost bridge: the pet, its walk and drag, and the menu.
var host = window.PetHost;
var PET = [0, 0, 140, 131], MENU = [240, 380];
var pet = document.getElementById('pet'), statusLine = document.getElementById('status'), apply = document.getElementById('apply');
var menuOpen = false, walk = null, step = 6;
var UPDATE = {ready: '새 업데이트가 준비됐어요.', current: '최신 버전이에요.', stale: '더 새로운 업데이트가 없어요.',
    offline: '업데이트를 받지 못했어요.', metered: '데이터 요금 네트워크라 건너뛰었어요.', recovered: '이전 버전으로 돌아왔어요.'};

function parse(text) {
    try { var value = JSON.parse(text); return value && value.version === 3 ? value : null; } catch (e) { return null; }
}
var state = parse(host.loadState()) || {version: 3};

function say(text) { statusLine.textContent = text + ' (v' + JSON.parse(host.nativeInfo()).version + ')'; }
function showPet() { pet.style.visibility = state.hidden ? 'hidden' : 'visible'; }
function setHidden(hidden) { state.hidden = hidden; host.saveState(JSON.stringify(state)); showPet(); }

function openMenu() {
    if (menuOpen) return;
    menuOpen = true; host.resize(MENU[0], MENU[1], true); document.body.className = 'open'; say('');
}
function closeMenu() {
    if (!menuOpen) return;
    menuOpen = false; host.resize(180, 180, false); host.petViewport(PET[0], PET[1], PET[2], PET[3]); document.body.className = '';
}

function startWalk() {
    if (walk === null) walk = setInterval(function () { if (!state.hidden && !menuOpen) host.walkBy(step); }, 3000);
}
function stopWalk() { clearInterval(walk); walk = null; }

// Dragging sends moveBy steps; a press that never moved is a tap.
function drag(element, move, finish, tap) {
    var last = null, moved = false;
    element.addEventListener('pointerdown', function (event) { last = [event.screenX, event.screenY]; moved = false; element.setPointerCapture(event.pointerId); });
    element.addEventListener('pointermove', function (event) {
        if (!last) return;
        var dx = Math.round(event.screenX - last[0]), dy = Math.round(event.screenY - last[1]);
        if (Math.abs(dx) + Math.abs(dy) < 3) return;
        move(Math.max(-100, Math.min(100, dx)), Math.max(-100, Math.min(100, dy)));
        last = [event.screenX, event.screenY]; moved = true;
    });
    element.addEventListener('pointerup', function () { var done = moved ? finish : tap; if (last && done) done(); last = null; });
}
drag(pet, function (dx, dy) { host.moveBy(dx, dy); }, function () { host.finishMove(); }, openMenu);
drag(document.getElementById('title'), function (dx, dy) { host.moveMenuBy(dx, dy); }, function () { host.finishMenuMove(); }, null);

function button(id, action) {
    document.getElementById(id).addEventListener('click', function () { host.playButtonClick(0.6); action(); });
}
function showUpdate() {
    var value = JSON.parse(host.updateStatus());
    if (value.checking) { setTimeout(showUpdate, 500); return; }
    apply.disabled = value.state !== 'ready';
    say(UPDATE[value.state] || value.state);
}
button('export', function () { host.exportSave(JSON.stringify(state)); });
button('import', function () { host.importSave(); });
button('check', function () { host.checkUpdates(true); showUpdate(); });
// The window collapses on the main thread first: applyUpdate refuses while the menu is open.
button('apply', function () {
    closeMenu();
    setTimeout(function () { if (!host.applyUpdate()) { openMenu(); say('업데이트를 적용하지 못했어요.'); } }, 300);
});
button('help', function () { host.openHelp('basics'); });
button('close', closeMenu);
button('stop', function () { host.stopPets(); });

window.onNativeCommand = function (command) {
    if (command === 'menu') openMenu(); else setHidden(command === 'hide');
};
window.onNativeScreen = function (on) { if (on) startWalk(); else stopWalk(); };
window.onNativeWalk = function (dx, moved, blocked) { if (blocked) step = -step; };
window.onNativeOutside = closeMenu;
window.onNativeTransferMessage = function (text) { say(text); };
window.onNativeImport = function (text) {
    var value = parse(text);
    if (!value) { say('버전 3 저장 파일이 아니라서 불러오지 않았어요.'); return; }
    state = value; host.saveState(JSON.stringify(state)); showPet(); say('저장 파일을 불러왔어요.');
};

pet.src = 'pet.' + host.runtimeImageFormat();
showPet();
host.petViewport(PET[0], PET[1], PET[2], PET[3]);
host.ready(window.CORNER_PETS_BUILD);
host.checkUpdates(false);
