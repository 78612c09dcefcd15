package com.calvilio.music;

import androidx.core.content.FileProvider;

/** File provider used for downloaded app updates. */
public final class UpdateFileProvider extends FileProvider {}
