/*
 * Checked exception type that passes its possibly null message straight to Exception.
 */
package info.obvobex.surveyapp.utils

class ImagePropertiesException (errorMessage: String?) : Exception(errorMessage)
