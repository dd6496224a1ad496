package info.obvobex.formslib.repository;

/**
 * Implemented by the Application so that the form screens can store drafts.
 */
public interface FormsModule {
    FormsRepository getFormsRepository();
}
