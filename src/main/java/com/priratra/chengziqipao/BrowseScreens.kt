package com.priratra.chengziqipao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

@Composable
fun HomeScreen(
    repository: BookRepository,
    onDetail: (BookSummary) -> Unit,
    onVideo: (BookSummary) -> Unit,
    onCategory: (String, String) -> Unit,
    onPlay: (BookSummary) -> Unit,
    nav: NavigatorHost,
    refreshKey: Long,
) {}

@Composable
fun BookstoreScreen(
    repository: BookRepository,
    onDetail: (BookSummary) -> Unit,
    onCategory: (String, String) -> Unit,
    onPlay: (BookSummary) -> Unit,
    onSearch: () -> Unit,
    nav: NavigatorHost,
) {}

@Composable
fun BookstoreGuide(visible: Boolean, onDismiss: () -> Unit, onSearch: () -> Unit, modifier: Modifier?) {}

@Composable
fun BookshelfScreen(
    recent: SnapshotStateList<BookSummary>,
    favorites: SnapshotStateList<BookSummary>,
    onPlay: (BookSummary) -> Unit,
    onRemoveRecent: (BookSummary) -> Unit,
    onRemoveFavorite: (BookSummary) -> Unit,
    onFilter: (Int) -> Unit,
    onHistory: () -> Unit,
    nav: NavigatorHost,
) {}

@Composable
fun CategoryScreen(repository: BookRepository, onSearch: () -> Unit, onDetail: (BookSummary) -> Unit) {}

@Composable
fun CategoryBooksScreen(
    repository: BookRepository,
    id: String,
    name: String,
    onBack: () -> Unit,
    onDetail: (BookSummary) -> Unit,
) {}

@Composable
fun SearchScreen(repository: BookRepository, onBack: () -> Unit, onDetail: (BookSummary) -> Unit) {}

@Composable
fun HistoryScreen(onBack: () -> Unit, onOpen: (BookSummary, Int, Long) -> Unit) {}

@Composable
fun ProfileScreen(onOpen: (String, String) -> Unit) {}

@Composable
fun WebPageScreen(title: String, url: String, onBack: () -> Unit) {}

@Composable
fun EmptyHint(text: String) {}
