/*
 * Shows 150 chapters as a horizontal pager, one chapter per page, fetching each chapter's verses
 * from ApiClient and drawing them with a user-adjustable text scale. The screen owns three
 * snapshot maps keyed by chapter number: a verse cache, an in-flight flag and an error message.
 * fetchChapter writes to these maps, and each page reads them to pick between an error with retry,
 * the verse list or a spinner. Page indexes and chapter numbers differ by one through the two
 * mapping helpers. The text scale comes from ReadingPrefs and is changed by the top-bar controls.
 */
package com.milevan.app.ui.tehillim

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.milevan.app.R
import com.milevan.app.data.api.ApiClient
import com.milevan.app.util.Gematria
import com.milevan.app.util.ReadingPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TehillimScreen() {
    // Pages 0..149 map to chapters 1..150, so the initial page 0 opens chapter 1.
    val pagerState = rememberPagerState(initialPage = chapterToPage(1), pageCount = { 150 })
    val scope = rememberCoroutineScope()
    val fontScale by ReadingPrefs.fontScale

    // These maps are remembered for the screen's lifetime, so a chapter fetched once stays cached
    // when the user swipes away and back. Because they are snapshot maps, writes from fetchChapter
    // recompose whichever pages read the changed keys.
    val verseCache = remember { mutableStateMapOf<Int, List<String>>() }
    val loading = remember { mutableStateMapOf<Int, Boolean>() }
    val errors = remember { mutableStateMapOf<Int, String>() }

    // This value is recomputed on each recomposition, and the effect below captures the value from
    // the composition in which the page changed.
    val currentChapter = pageToChapter(pagerState.currentPage)

    // Re-runs whenever the page changes. It loads the current chapter first, then the next and
    // previous ones. Each fetch is awaited in turn, and the neighbours are limited to the 1..150
    // range. They run in the screen's scope, so a page change doesn't cancel a fetch that the
    // in-flight guard then skips.
    LaunchedEffect(pagerState.currentPage) {
        scope.launch {
            fetchChapter(verseCache, loading, errors, currentChapter)
            if (currentChapter < 150) fetchChapter(verseCache, loading, errors, currentChapter + 1)
            if (currentChapter > 1) fetchChapter(verseCache, loading, errors, currentChapter - 1)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tehillim_title)) },
                actions = {
                    FontScaleControls()
                }
            )
        }
    ) { inner ->
        Column(modifier = Modifier.padding(inner).fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilledTonalButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                    enabled = currentChapter > 1
                ) { prevButtonLabel() }
                FilledTonalButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                    enabled = currentChapter < 150
                ) { nextButtonLabel() }
            }

            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surface)
            ) { page ->
                val chapter = pageToChapter(page)
                // These reads happen inside the page lambda, so a page recomposes when its own
                // chapter's entries change.
                val verses = verseCache[chapter]
                val isLoading = loading[chapter] ?: false
                val error = errors[chapter]

                ChapterPage(
                    chapter = chapter,
                    verses = verses,
                    isLoading = isLoading,
                    error = error,
                    fontScale = fontScale,
                    onRetry = {
                        scope.launch { fetchChapter(verseCache, loading, errors, chapter, attempt = 0) }
                    }
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Loads one chapter into the cache unless it is already cached or in flight, retrying failed
 * requests with a delay that grows on each attempt. Only the final failure writes an error
 * message. It is called both from the page-change effect and from the retry button, and the guard
 * below stops the two from overlapping.
 */
private suspend fun fetchChapter(
    cache: SnapshotStateMap<Int, List<String>>,
    loading: SnapshotStateMap<Int, Boolean>,
    errors: SnapshotStateMap<Int, String>,
    chapter: Int,
    attempt: Int = 0
) {
    // Duplicate calls, such as a neighbour prefetch for a chapter already loading or a second
    // retry tap, return here without starting another request.
    if (cache.containsKey(chapter) || loading[chapter] == true) return
    loading[chapter] = true
    errors.remove(chapter)
    try {
        // The request runs on the IO dispatcher, and only its verses list is stored. An empty list
        // still counts as cached, so that chapter is never fetched again.
        val resp = withContext(Dispatchers.IO) { ApiClient.service.tehillimChapter(chapter) }
        cache[chapter] = resp.verses
    } catch (e: Exception) {
        // Retry up to two more times with a growing delay, then surface an error.
        if (attempt < 2) {
            // The flag must be cleared before the nested call. Otherwise the guard at its top
            // would see true and return without retrying.
            loading[chapter] = false
            // Attempt 0 waits 700 ms and attempt 1 waits 1400 ms. If attempt 2 fails, the error is
            // set, giving three requests in total.
            delay((attempt + 1) * 700L)
            fetchChapter(cache, loading, errors, chapter, attempt + 1)
        } else {
            errors[chapter] = "שגיאה בטעינת הפרק"
        }
    } finally {
        // This runs after a success, after a final failure, after a nested retry returns and on
        // cancellation, so the flag never stays true.
        loading[chapter] = false
    }
}

@Composable
fun FontScaleControls() {
    val context = LocalContext.current
    val fontScale by ReadingPrefs.fontScale
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The thresholds sit just inside 0.8 and 2.0. A scale such as 0.8000001 left by float
        // steps therefore still counts as being at the limit, and the button disables.
        IconButton(
            onClick = { ReadingPrefs.bumpDown(context) },
            enabled = fontScale > 0.801f
        ) { fontDownIcon() }
        IconButton(
            onClick = { ReadingPrefs.bumpUp(context) },
            enabled = fontScale < 1.999f
        ) { fontUpIcon() }
    }
}

@Composable
private fun ChapterPage(
    chapter: Int,
    verses: List<String>?,
    isLoading: Boolean,
    error: String?,
    fontScale: Float,
    onRetry: () -> Unit = {}
) {
    // Each page has its own scroll state, created when that page composes.
    val listState = rememberLazyListState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.TopStart
    ) {
        // An error wins over everything else. Verses show only when present and not loading. Any
        // other case shows the spinner, including the null verses before the first fetch finishes.
        if (error != null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = error, color = MaterialTheme.colorScheme.error)
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(onClick = onRetry) { retryLabel() }
                }
            }
        } else if (verses != null && !isLoading) {
            // The list holds only two items, and the whole verse column is the second one. All of
            // a chapter's verses compose together rather than lazily one by one.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                state = listState
            ) {
                item {
                    ChapterTitle(chapter, fontScale)
                }
                item {
                    VerseList(fontScale, verses)
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 60.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * These two helpers are inverses. For example, chapter 150 maps to page 149 and back.
 */
private fun chapterToPage(chapter: Int): Int = chapter - 1

private fun pageToChapter(page: Int): Int = page + 1

@Composable
private fun prevButtonLabel() = Text("→ פרק קודם")

@Composable
private fun nextButtonLabel() = Text("פרק הבא ←")

@Composable
private fun fontDownIcon() = Icon(Icons.Filled.TextDecrease, contentDescription = "הקטנת גופן")

@Composable
private fun fontUpIcon() = Icon(Icons.Filled.TextIncrease, contentDescription = "הגדלת גופן")

@Composable
private fun retryLabel() = Text("נסה שוב")

@Composable
private fun ChapterTitle(chapter: Int, fontScale: Float) {
    val style = MaterialTheme.typography.headlineSmall
    // Font size and line height are scaled together so the spacing stays proportional. For
    // example, a 24 sp size at scale 1.5 becomes 36 sp.
    Text(
        text = "פרק ${Gematria.of(chapter)}",
        style = style.copy(fontSize = style.fontSize * fontScale, lineHeight = style.lineHeight * fontScale),
        modifier = Modifier.padding(bottom = 16.dp)
    )
}

// Each verse opens with its number in Gematria, in bold.
@Composable
private fun VerseList(fontScale: Float, verses: List<String>) {
    val style = MaterialTheme.typography.bodyLarge
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The index is zero-based, so the first verse is labelled with Gematria.of(1).
        verses.forEachIndexed { i, verse ->
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)) {
                        append(Gematria.of(i + 1))
                    }
                    append(" ")
                    append(verse)
                },
                style = style.copy(fontSize = style.fontSize * fontScale, lineHeight = style.lineHeight * fontScale)
            )
        }
    }
}
