/*
 * Shows a Compose screen for finding a computer on the local network, connecting to it through
 * SyncService, and pushing, pulling or merging records in incremental or full mode. All screen
 * state is remembered Compose state inside SyncScreen. Coroutines from rememberCoroutineScope run
 * discovery, connection and sync, then copy SyncService.status into syncStatus so the status card
 * recomposes. The expected order is discover (optional), then connect, then sync or scan, and the
 * sync and scan controls render only once connected is true. A LaunchedEffect runs an automatic
 * discover, connect and upload pass while auto backup is on, and private helper composables render
 * a discovered server, a status card and the pre-sync scan result.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privevia.app.sync.DiscoveredSyncServer
import com.privevia.app.sync.DiscoveryService
import com.privevia.app.sync.SyncService
import kotlinx.coroutines.launch

/**
 * Holds every piece of screen state locally and drives SyncService from button handlers. service
 * may be null, and then every action either returns early or is disabled. onBack is only wired to
 * the back text button.
 */
@Composable
fun SyncScreen(
    state: PriveViaState,
    service: SyncService?,
    onBack: () -> Unit,
) {
    // The scope is tied to this composition, so leaving the screen cancels any discovery, connect
    // or sync coroutine still running from here.
    val scope = rememberCoroutineScope()
    // Seeded once from the saved address. With a null service it starts empty, which keeps the
    // Connect button disabled.
    var serverIp by remember { mutableStateOf(service?.savedServerIp ?: "") }
    // A UI-side flag set only from a connect result or the Disconnect click. It decides whether
    // discovery controls or sync controls are shown.
    var connected by remember { mutableStateOf(false) }
    // Passed as-is to every sync call. The chips below only ever set "incremental" or "full".
    var syncMode by remember { mutableStateOf("incremental") }
    // A snapshot, not a live view: it is set to Connecting by hand and otherwise copied from
    // service.status after a suspend call returns. Intermediate states such as UploadingFiles
    // appear only if service.status still holds them at that moment.
    var syncStatus by remember { mutableStateOf<SyncService.SyncStatus>(SyncService.SyncStatus.Idle) }
    var discoveredServers by remember { mutableStateOf(listOf<DiscoveredSyncServer>()) }
    // Doubles as a busy flag. It disables both find buttons and makes runAutoBackup return early,
    // so these controls cannot start overlapping discovery passes.
    var discovering by remember { mutableStateOf(false) }
    var discoveryMessage by remember { mutableStateOf("") }
    // The comparison with true turns a null service into false, so the switch starts off when
    // there is no service.
    var autoBackupEnabled by remember { mutableStateOf(service?.autoBackupEnabled == true) }
    // Remembered so recompositions reuse one DiscoveryService instead of creating a new one each
    // time.
    val discoveryService = remember { DiscoveryService() }

    // Prefers a trusted computer, then any discovered one, then the saved address.
    fun runAutoBackup(message: String) {
        // Returning here, before launch, means a second trigger during a pass is dropped rather
        // than queued.
        if (discovering || service == null) return
        scope.launch {
            discovering = true
            discoveryMessage = message
            // The attempt is recorded before discovery, so it counts even when nothing is found or
            // the connection fails.
            service.markAutoBackupAttemptNow()
            discoveredServers = discoveryService.discover()
            val target = discoveredServers.firstOrNull { it.trustToken.isNotBlank() }
                ?: discoveredServers.firstOrNull()
            // When discovery returns an empty list, ip and port fall back to the saved values and
            // token stays null. For example, no servers plus a non-blank saved address means
            // connecting to that address with no token.
            val ip = target?.ip ?: service.savedServerIp
            val port = target?.port ?: service.savedServerPort
            val token = target?.trustToken
            // ip can be blank only when nothing was discovered and no address was saved.
            // discovering must be reset here because the normal reset at the end is skipped.
            if (ip.isBlank()) {
                discoveryMessage = state.t(
                    "未发现电脑，也没有保存的可信电脑。请先手动搜索并选择电脑。",
                    "No computer found and no trusted computer saved. Search and select a computer first."
                )
                discovering = false
                return@launch
            }
            serverIp = ip
            syncStatus = SyncService.SyncStatus.Connecting
            // connect suspends until it reports success. The result feeds connected, which
            // switches the screen to the sync controls.
            val ok = service.connect(ip, port, token)
            connected = ok
            if (ok) {
                discoveryMessage = state.t(
                    "已找到电脑，正在自动上传未完成内容...",
                    "Computer found. Uploading pending changes..."
                )
                // Uploads in the current syncMode. This is "incremental" unless the user changed
                // the chip earlier in this composition.
                service.syncToServer(mode = syncMode)
            }
            // Read whether or not connect succeeded, so a failure status from the service reaches
            // the status card.
            syncStatus = service.status
            discovering = false
        }
    }

    // Restarts whenever the switch value or the service instance changes. runAutoBackup launches
    // in the screen scope, not in this effect's scope, so turning the switch off does not cancel a
    // pass already running.
    LaunchedEffect(autoBackupEnabled, service) {
        if (autoBackupEnabled && service != null) {
            runAutoBackup(
                state.t(
                    "自动上传已开启，正在搜索同一局域网内的电脑...",
                    "Auto upload enabled. Searching LAN computer..."
                )
            )
        }
    }

    // Padding is applied after verticalScroll, so the inset scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Spacer(Modifier.weight(1f))
            Text(
                state.t("局域网同步", "LAN Sync"),
                color = Color(0xFF24352C),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        HorizontalDivider()

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "同网自动上传到电脑",
                            color = Color(0xFF24352C),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Shows the service's own trust description. When there is no service, it
                        // falls back to a fixed unavailable message.
                        Text(
                            service?.trustedComputerStatus ?: "同步服务不可用",
                            color = Color(0xFF68736B),
                            fontSize = 12.sp,
                        )
                    }
                    // Writes the local state, which re-keys the LaunchedEffect and starts a pass
                    // when turned on. It also writes the service flag so the choice persists
                    // beyond this screen.
                    Switch(
                        checked = autoBackupEnabled,
                        onCheckedChange = {
                            autoBackupEnabled = it
                            service?.autoBackupEnabled = it
                        },
                        enabled = service != null,
                    )
                }
                Text(
                    "开启后，进入同步页会自动发现同一局域网内已信任的电脑，并执行「手机 -> 电脑」增量备份；断网或离开网络后，下次回到同一局域网会继续上传未完成文件。",
                    color = Color(0xFF68736B),
                    fontSize = 12.sp,
                )
            }
        }

        // Editing is blocked while connected, so the address shown always matches the one used for
        // the current connection.
        OutlinedTextField(
            value = serverIp,
            onValueChange = { serverIp = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !connected,
            label = { Text("电脑 IP 地址") },
            placeholder = { Text("从电脑端显示复制，或点击搜索") },
            singleLine = true,
        )

        // Discovery controls, the message and the server list exist only while disconnected, and
        // they vanish as soon as a connect succeeds.
        if (!connected) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only lists servers and sets a message. It never connects, and leaves choosing to
                // the server cards.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            discovering = true
                            discoveryMessage = state.t("正在扫描同一局域网内的电脑...", "Scanning current LAN...")
                            discoveredServers = discoveryService.discover()
                            discoveryMessage = if (discoveredServers.isEmpty()) {
                                state.t(
                                    "没有找到可用电脑。请确认电脑端正在同步并处于同一 Wi-Fi；也可以手动输入电脑 IP。",
                                    "No computer found. Make sure it is running and on the same Wi-Fi."
                                )
                            } else {
                                state.t(
                                    "已发现 ${discoveredServers.size} 台电脑，请选择要连接的电脑。",
                                    "Found ${discoveredServers.size} computer(s). Select one to connect."
                                )
                            }
                            discovering = false
                        }
                    },
                    modifier = Modifier.weight(1f).height(44.dp),
                    enabled = !discovering && service != null,
                ) {
                    Text(if (discovering) state.t("搜索中", "Finding") else state.t("搜索电脑", "Find Computer"))
                }
                // Uses the same trusted-first target choice as runAutoBackup, but it has no
                // saved-address fallback and does not mark an auto backup attempt.
                Button(
                    onClick = {
                        scope.launch {
                            // A null service ends the coroutine before any state changes. The
                            // button is disabled in that case anyway.
                            val syncService = service ?: return@launch
                            discovering = true
                            discoveryMessage = state.t("正在搜索同一局域网内的电脑...", "Searching LAN computer...")
                            discoveredServers = discoveryService.discover()
                            val target = discoveredServers.firstOrNull { it.trustToken.isNotBlank() }
                                ?: discoveredServers.firstOrNull()
                            if (target == null) {
                                discoveryMessage = state.t(
                                    "没有找到可用电脑。请确认电脑端正在同步并处于同一 Wi-Fi；也可以手动输入电脑 IP。",
                                    "No computer found. Make sure it is running and on the same Wi-Fi."
                                )
                                discovering = false
                                return@launch
                            }
                            serverIp = target.ip
                            syncStatus = SyncService.SyncStatus.Connecting
                            // The target's trustToken is passed even when it is blank, which
                            // happens for a server that was only discovered.
                            connected = syncService.connect(target.ip, target.port, target.trustToken)
                            if (connected) {
                                syncService.syncToServer(mode = syncMode)
                            }
                            syncStatus = syncService.status
                            discovering = false
                        }
                    },
                    modifier = Modifier.weight(1f).height(44.dp),
                    enabled = !discovering && service != null,
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Text(state.t("搜索并备份", "Find & Backup"), color = Color.White)
                }
            }

            if (discoveryMessage.isNotBlank()) {
                Text(discoveryMessage, color = Color(0xFF68736B), fontSize = 12.sp)
            }

            // The list keeps the last discovery result until the next scan. While connected it is
            // hidden, because it sits inside the disconnected block.
            for (server in discoveredServers) {
                // onSelect sets serverIp before connecting, so the field shows the choice even if
                // connect fails. Selecting only connects and never syncs.
                DiscoveredServerCard(
                    server = server,
                    onSelect = {
                        serverIp = server.ip
                        scope.launch {
                            val syncService = service ?: return@launch
                            syncStatus = SyncService.SyncStatus.Connecting
                            connected = syncService.connect(server.ip, server.port, server.trustToken)
                            syncStatus = syncService.status
                        }
                    },
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!connected) {
                Button(
                    onClick = {
                        scope.launch {
                            val syncService = service ?: return@launch
                            syncStatus = SyncService.SyncStatus.Connecting
                            // A manual connect trims whitespace from the typed address, always
                            // uses the saved port and sends no token.
                            connected = syncService.connect(serverIp.trim(), syncService.savedServerPort, null)
                            syncStatus = syncService.status
                        }
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                    enabled = serverIp.isNotBlank() && service != null,
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Text(state.t("连接", "Connect"), color = Color.White)
                }
            } else {
                // Resets only the local connected and syncStatus values. That brings the discovery
                // controls back and re-enables the address field.
                OutlinedButton(
                    onClick = {
                        connected = false
                        syncStatus = SyncService.SyncStatus.Idle
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Text(state.t("断开", "Disconnect"))
                }
            }
        }

        // Sync controls and strategy chips render only after a successful connect.
        if (connected) {
            Text(
                state.t("同步策略", "Sync Strategy"),
                color = Color(0xFF24352C),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The two chips are mutually exclusive because both compare the same syncMode
                // string.
                FilterChip(
                    selected = syncMode == "incremental",
                    onClick = { syncMode = "incremental" },
                    label = { Text(state.t("增量同步", "Incremental Sync")) },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = syncMode == "full",
                    onClick = { syncMode = "full" },
                    label = { Text(state.t("完全同步", "Full Sync")) },
                    modifier = Modifier.weight(1f),
                )
            }
            Text(
                if (syncMode == "full") {
                    "完全同步会扫描全部记录；手机到电脑时以手机为主，电脑到手机时按更新时间较新者应用。"
                } else {
                    "增量同步只处理上次同步后发生变化的记录，推荐日常使用。"
                },
                color = Color(0xFF68736B),
                fontSize = 12.sp,
            )

            // Each direction button waits for its sync call to finish, then copies the final
            // service status. No Connecting state is set first.
            Button(
                onClick = {
                    scope.launch {
                        val syncService = service ?: return@launch
                        syncService.syncToServer(mode = syncMode)
                        syncStatus = syncService.status
                    }
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                Text(state.t("手机 -> 电脑", "Phone -> Computer"), color = Color.White)
            }
            Button(
                onClick = {
                    scope.launch {
                        val syncService = service ?: return@launch
                        syncService.syncFromServer(mode = syncMode)
                        syncStatus = syncService.status
                    }
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4E6E81)),
            ) {
                Text(state.t("电脑 -> 手机", "Computer -> Phone"), color = Color.White)
            }
            Button(
                onClick = {
                    scope.launch {
                        val syncService = service ?: return@launch
                        syncService.syncBidirectional(mode = syncMode)
                        syncStatus = syncService.status
                    }
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A5B40)),
            ) {
                Text(state.t("双向同步", "Bidirectional Sync"), color = Color.White)
            }
        }

        // Declared after the conditional blocks but outside them, so both states keep their slots
        // across recompositions. A scan result survives a disconnect and shows again on reconnect.
        var scanResult by remember { mutableStateOf<SyncService.PreSyncScanResult?>(null) }
        var isScanning by remember { mutableStateOf(false) }

        if (connected) {
            Button(
                onClick = {
                    scope.launch {
                        val syncService = service ?: return@launch
                        isScanning = true
                        // isScanning disables the button during the scan, so only one scan runs at
                        // a time from here.
                        scanResult = syncService.scanBeforeSync()
                        isScanning = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(40.dp),
                enabled = !isScanning,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF546E7A)),
            ) {
                Text(
                    if (isScanning) "扫描中..." else "同步前扫描",
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
            // The card is shown only when a scan has produced a result.
            scanResult?.let { PreSyncScanCard(it) }
        }

        // Binding status lets each branch read its subtype's fields, such as progress, current and
        // total, or the counts.
        when (val status = syncStatus) {
            is SyncService.SyncStatus.Idle -> {
                // Idle shows different text depending on connected, because Disconnect also resets
                // syncStatus to Idle.
                if (connected) {
                    StatusCard(
                        "已连接到 $serverIp",
                        "建议优先使用「手机 -> 电脑」备份；需要恢复时再从电脑拉取",
                        primary,
                    )
                } else {
                    StatusCard(
                        "未连接",
                        "输入电脑 IP 地址并点击「连接」",
                        Color(0xFF68736B),
                    )
                }
            }
            is SyncService.SyncStatus.Connecting -> StatusCard(
                "正在连接...",
                "尝试连接到 $serverIp",
                primary,
            )
            is SyncService.SyncStatus.SyncingRecords -> StatusCard(
                "同步中",
                status.progress,
                primary,
            )
            is SyncService.SyncStatus.UploadingFiles -> StatusCard(
                "上传媒体文件",
                "${status.current} / ${status.total}",
                primary,
            )
            is SyncService.SyncStatus.DownloadingFiles -> StatusCard(
                "下载媒体文件",
                "${status.current} / ${status.total}",
                primary,
            )
            is SyncService.SyncStatus.Complete -> {
                // Adds only the non-zero counts, each followed by a space. For example, logCount
                // 3, photoCount 0 and videoCount 2 give "日志 3 视频 2 ".
                val mediaSummary = buildString {
                    if (status.logCount > 0) {
                        append("日志 ")
                        append(status.logCount)
                        append(" ")
                    }
                    if (status.photoCount > 0) {
                        append("图片 ")
                        append(status.photoCount)
                        append(" ")
                    }
                    if (status.videoCount > 0) {
                        append("视频 ")
                        append(status.videoCount)
                        append(" ")
                    }
                }
                // When every media count is zero, the summary line is left out entirely so the
                // card shows no empty middle line.
                StatusCard(
                    "同步完成",
                    if (mediaSummary.isNotEmpty()) {
                        "接受 ${status.accepted} 条，冲突 ${status.conflicts} 条\n$mediaSummary\n${status.detail}"
                    } else {
                        "接受 ${status.accepted} 条，冲突 ${status.conflicts} 条\n${status.detail}"
                    },
                    primary,
                )
            }
            is SyncService.SyncStatus.Error -> StatusCard(
                "同步失败",
                status.message,
                Color(0xFFB8542D),
            )
        }

        HorizontalDivider()
        Text(
            state.t("说明", "Instructions"),
            color = Color(0xFF24352C),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "1. 在电脑端 PriveVia.Windows 中加载数据目录，切换到'同步'标签页，点击'启动服务'。\n2. 在同一 Wi-Fi 下，推荐点击'搜索电脑'自动发现并建立信任；手动 IP 只适合测试连通性。\n3. 增量同步只处理新变更；完全同步会扫描全部记录并按较新修改胜出。\n4. 日常以手机到电脑备份为主；电脑到手机用于按需恢复或回写整理结果。\n5. 如需查看电脑 IP：Windows 命令行输入 ipconfig。",
            color = Color(0xFF68736B),
            fontSize = 12.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Shows one discovery result with its name, address and port, and a trust badge. Selection is
 * handed back to the caller through onSelect.
 */
@Composable
private fun DiscoveredServerCard(
    server: DiscoveredSyncServer,
    onSelect: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    server.displayName,
                    color = Color(0xFF24352C),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("${server.ip}:${server.port}", color = Color(0xFF68736B), fontSize = 12.sp)
                // A non-blank trustToken is the only test for the trusted label and its colour. A
                // blank token gets the warning colour.
                Text(
                    if (server.trustToken.isNotBlank()) "已建立信任" else "仅发现服务",
                    color = if (server.trustToken.isNotBlank()) primary else Color(0xFFB8542D),
                    fontSize = 11.sp,
                )
            }
            TextButton(onClick = onSelect) { Text("选择") }
        }
    }
}

/**
 * The title colour comes from the caller, which uses the primary colour for progress or success
 * and a red-brown for errors. The message text is always grey.
 */
@Composable
private fun StatusCard(title: String, message: String, titleColor: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(message, color = Color(0xFF68736B), fontSize = 13.sp)
        }
    }
}

/**
 * Tints the card amber when hasIssues is true and green otherwise. The issue count in the headline
 * is missingFiles plus pendingUploads, so 2 missing and 5 pending read as 7 problems. A details
 * toggle appears only when there are issues.
 */
@Composable
private fun PreSyncScanCard(scanResult: SyncService.PreSyncScanResult) {
    // expanded is remembered without a key, so a new scanResult at the same call site keeps the
    // previous expanded value.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(if (scanResult.hasIssues) 0xFFFFF8E1 else 0xFFE8F5E9)
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (scanResult.hasIssues) Icons.Default.Warning else Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = if (scanResult.hasIssues) Color(0xFFE65100) else Color(0xFF2E7D32),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (scanResult.hasIssues) {
                            "同步前发现 ${scanResult.missingFiles + scanResult.pendingUploads} 个问题"
                        } else {
                            "扫描完成，未发现问题"
                        },
                        color = Color(0xFF24352C),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "共 ${scanResult.totalMedia} 条媒体记录",
                        color = Color(0xFF68736B),
                        fontSize = 12.sp,
                    )
                }
                if (scanResult.hasIssues) {
                    TextButton(onClick = { expanded = !expanded }) {
                        Text(if (expanded) "收起" else "详情", fontSize = 12.sp)
                    }
                }
            }
            // Checking hasIssues as well as expanded hides the details if expanded stayed true
            // from an earlier result that had issues.
            if (expanded && scanResult.hasIssues) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // Each detail row appears only for a non-zero count, so a result with just pending
                // uploads shows a single row.
                if (scanResult.missingFiles > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFFC62828),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "缺失 ${scanResult.missingFiles} 个文件",
                            color = Color(0xFFC62828),
                            fontSize = 12.sp,
                        )
                    }
                }
                // The spacer sits inside this branch, so it only separates the pending row when it
                // follows the missing-files row or starts the list.
                if (scanResult.pendingUploads > 0) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.CloudUpload,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFFE65100),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "待上传 ${scanResult.pendingUploads} 个文件",
                            color = Color(0xFFE65100),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
