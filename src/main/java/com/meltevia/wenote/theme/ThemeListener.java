/*
 * Callback a theme dialog's target fragment implements to receive the final chosen theme.
 */
package com.meltevia.wenote.theme;

import com.meltevia.wenote.Theme;

/**
 * 主题监听器
 */
public interface ThemeListener {
    
    void onThemeSelected(Theme theme);
}
