package com.talrivia.milmmtpilot;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a model file fails its integrity check; {@code file} names the affected file.
 */
final class ModelIntegrityException extends IOException {
  final File file;

  /**
   * The message goes to IOException, and file is stored as given.
   */
  ModelIntegrityException(File file, String message) {
    super(message);
    this.file = file;
  }
}
