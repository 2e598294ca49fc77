package m.mifan.ui.widget
