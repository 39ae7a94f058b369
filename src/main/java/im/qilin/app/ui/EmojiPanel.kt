/*
 * Shows a rounded emoji picker with a search field, a skin-tone chooser, an eight-column grid and
 * a bottom row of category buttons, and passes the picked emoji string to onPick. Categories are
 * loaded once in a coroutine, flattened into a lookup by id, and turned into one flat list of
 * header, item and empty cells that both the grid and the navigation read. A non-null search
 * result replaces the category layout and hides the navigation row. Skin choice and use counts go
 * through EmojiStore, and the first visible cell decides which navigation icon is highlighted.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.EmojiFlags
import androidx.compose.material.icons.outlined.EmojiFoodBeverage
import androidx.compose.material.icons.outlined.EmojiNature
import androidx.compose.material.icons.outlined.EmojiObjects
import androidx.compose.material.icons.outlined.EmojiSymbols
import androidx.compose.material.icons.outlined.EmojiTransportation
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.EmojiCatalog
import im.qilin.app.ui.theme.textMuted
import im.qilin.app.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * Compose 表情面板：8 列网格 + 搜索框（单行） + 肤色快捷切换 +
 * 底部粘性分类导航。点击某项 → onPick(原生字符)。
 */
private val NAV_ICONS = mapOf(
    "frequent" to Icons.Outlined.History,
    "people" to Icons.Outlined.EmojiEmotions,
    "nature" to Icons.Outlined.EmojiNature,
    "foods" to Icons.Outlined.EmojiFoodBeverage,
    "activity" to Icons.Outlined.EmojiEvents,
    "places" to Icons.Outlined.EmojiTransportation,
    "objects" to Icons.Outlined.EmojiObjects,
    "symbols" to Icons.Outlined.EmojiSymbols,
    "flags" to Icons.Outlined.EmojiFlags,
)

/**
 * Blue used only for the selected navigation icon and its underline bar.
 */
private val Accent = Color(0xFF3390EC)

@Composable
fun EmojiPanel(
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 360.dp,
) {
    val context = LocalContext.current
    // Screen height in dp, used to cap the panel at 52% of the screen.
    val screenH = LocalConfiguration.current.screenHeightDp

    // Starts empty, so the grid and navigation show nothing until the load in LaunchedEffect
    // completes and assigns this.
    var cats by remember { mutableStateOf<List<EmojiCatalog.Category>>(emptyList()) }
    // Read from EmojiStore on first composition and read again after each pick.
    var frequent by remember { mutableStateOf(EmojiStore.frequent(context)) }
    // Skin is 1-based because it indexes SKIN_SWATCHES as skin - 1, so a stored value outside 1 to
    // the swatch count would throw when the closed swatch is drawn.
    var skin by remember { mutableIntStateOf(EmojiStore.skin(context)) }
    var showSkin by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Keyed on Unit, so the load runs once while the panel stays in composition; a new panel
    // instance loads again.
    LaunchedEffect(Unit) { cats = EmojiStore.load(context) }

    // Recomputed only when cats changes, giving search and id lookup one flat list across all
    // categories.
    val all = remember(cats) { cats.flatMap { it.emojis } }
    val byId = remember(cats) { all.associateBy { it.id } }
    // Re-run on every query change; the code treats a null result as normal category mode and
    // anything else as search mode.
    val results = remember(query, all) { EmojiCatalog.search(all, query) }
    // 常用列表只在分类加载后取一次
    val frequentIds = remember(cats) { frequent.ids() }

    // 网格项：搜索模式 or（常用 + 各分类）
    val items = remember(cats, results, frequentIds) {
        // In search mode the header has id "search", which the grid draws as nothing, so it only
        // fills a blank full row.
        if (results != null) {
            buildList {
                add(Cell.Header("search"))
                // An empty result list adds a single Empty cell, which shows the no-results text.
                if (results.isEmpty()) add(Cell.Empty)
                else results.forEach { add(Cell.Item(it, "search")) }
            }
        } else {
            buildList {
                // Ids with no matching emoji in the loaded catalog are dropped, and the frequent
                // section with its header is left out entirely when none remain.
                val frequentItems = frequentIds.mapNotNull { byId[it] }
                if (frequentItems.isNotEmpty()) {
                    add(Cell.Header("frequent"))
                    frequentItems.forEach { add(Cell.Item(it, "frequent")) }
                }
                cats.forEach { c ->
                    add(Cell.Header(c.id))
                    c.emojis.forEach { add(Cell.Item(it, c.id)) }
                }
            }
        }
    }
    // Maps each header's category id to its position in items; with three frequent emojis, the
    // frequent header sits at 0 and the first catalog category's header at 4. The navigation
    // scrolls to these indices.
    val catHeaderIndex = remember(items) {
        items.mapIndexedNotNull { i, c -> if (c is Cell.Header) c.catId to i else null }.toMap()
    }

    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // 当前可见首项 → 高亮对应分类
    val currentCat by remember(items) {
        derivedStateOf {
            // Yields the category of the first visible cell, from either a header or an item; an
            // Empty cell or an index past the list yields "", which matches no navigation icon.
            // Through derivedStateOf, readers recompose only when that id changes, not on every
            // scroll step.
            when (val c = items.getOrNull(gridState.firstVisibleItemIndex)) {
                is Cell.Header -> c.catId
                is Cell.Item -> c.catId
                else -> ""
            }
        }
    }

    // heightIn comes before height, so the requested height is clamped: on a 600dp-tall screen the
    // cap is 312dp, and the default 360dp becomes 312dp.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = (screenH * 0.52f).dp)
            .height(height)
            .shadow(8.dp, RoundedCornerShape(16.dp))
            .background(Color.White, RoundedCornerShape(16.dp)),
    ) {
        // —— 搜索栏（单行 + 肤色快捷）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .background(Color(0x0D000000), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = textMuted)
                Spacer(Modifier.width(6.dp))
                Box(Modifier.weight(1f)) {
                    // Placeholder drawn under the text field in the same Box, shown only while the
                    // query is empty.
                    if (query.isEmpty()) Text("搜索", fontSize = 15.sp, color = textMuted)
                    // Each edit also scrolls the grid back to the first cell, so new results are
                    // seen from the top.
                    BasicTextField(
                        value = query,
                        onValueChange = {
                            query = it
                            scope.launch { gridState.scrollToItem(0) }
                        },
                        singleLine = true,
                        textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // While open, the row shows every swatch and draws the current one larger (22dp vs
            // 18dp); a tap stores that swatch's 1-based index, closes the row and saves the
            // choice.
            if (showSkin) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    EmojiCatalog.SKIN_SWATCHES.forEachIndexed { i, c ->
                        Box(
                            modifier = Modifier
                                .size(if (skin == i + 1) 22.dp else 18.dp)
                                .background(Color(c), CircleShape)
                                .clickable { skin = i + 1; showSkin = false; EmojiStore.saveSkin(context, skin) },
                        )
                    }
                }
            } else {
                // Closed state: a single swatch of the current skin, which opens the chooser on
                // tap.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(Color(EmojiCatalog.SKIN_SWATCHES[skin - 1]), CircleShape)
                        .clickable { showSkin = true },
                )
            }
        }

        // —— 网格
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            state = gridState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
        ) {
            // Items take one of the eight columns; headers and the Empty cell take the whole row,
            // so each category starts on a new line.
            items(
                count = items.size,
                span = { idx -> GridItemSpan(if (items[idx] is Cell.Item) 1 else maxLineSpan) },
            ) { idx ->
                when (val cell = items[idx]) {
                    is Cell.Header -> if (cell.catId != "search") {
                        // Falls back to the raw category id when LABELS has no entry.
                        Text(
                            EmojiCatalog.LABELS[cell.catId] ?: cell.catId,
                            color = textMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 2.dp),
                        )
                    }
                    is Cell.Item -> Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clickable {
                                // The skin variant is resolved once and passed to onPick; the use
                                // is counted under the emoji id.
                                val s = cell.emoji.native(skin)
                                EmojiStore.bump(context, cell.emoji.id)
                                // Refreshing this state does not rebuild the grid, because
                                // frequentIds is keyed only on cats, so the frequent section keeps
                                // its order while the panel is open.
                                frequent = EmojiStore.frequent(context)
                                onPick(s)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Flag emojis are drawn with FlagImage from the emoji's flag value instead
                        // of as text; every other category shows the skin-specific native string
                        // at 26sp.
                        if (cell.catId == "flags") FlagImage(cell.emoji.flag)
                        else Text(cell.emoji.native(skin), fontSize = 26.sp)
                    }
                    // Produced only in search mode when the search finds nothing, and spans the
                    // full row.
                    Cell.Empty -> Text(
                        "无结果",
                        color = textMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }

        // —— 底部粘性分类导航（搜索时隐藏）
        if (results == null) {
            // Built only outside search mode, so the grid gains its height while searching.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Buttons follow the fixed order of NAV_ICONS, not the catalog order. A category
                // with no header in items, such as an empty frequent list or an id absent from the
                // loaded catalog, gets no button, and the remaining buttons share the width
                // equally.
                NAV_ICONS.forEach { (id, icon) ->
                    val idx = catHeaderIndex[id] ?: return@forEach
                    // True when the first visible cell belongs to this category, so the highlight
                    // follows the grid as it scrolls.
                    val selected = currentCat == id
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { scope.launch { gridState.scrollToItem(idx) } },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(icon, EmojiCatalog.LABELS[id], Modifier.size(22.dp), tint = if (selected) Accent else textMuted)
                        Spacer(Modifier.height(4.dp))
                        // The underline bar is always laid out and only turns transparent when
                        // unselected, so the icon does not shift when the selection changes.
                        Box(
                            modifier = Modifier
                                .width(20.dp)
                                .height(3.dp)
                                .background(if (selected) Accent else Color.Transparent, RoundedCornerShape(2.dp)),
                        )
                    }
                }
            }
        }
    }
}
