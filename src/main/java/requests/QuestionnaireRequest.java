package requests;

import com.android.qmaker.core.app.editor.EditorContext;
import com.quasatro.core.entities.Questionnaire;

import java.util.List;

import process.ProcessTask;
import promise.Promise;

/**
 * Loads the questionnaire an editor works on: the package's encrypted content is opened with the
 * password first when it is protected (a wrong password fails the request). Succeeds with the
 * given questionnaire, or with the package's own when none is given. The listeners hear the
 * outcome.
 * Inputs: context, editor, questionnaire, password, cname, documentId, bindSrc, listeners.
 */
public class QuestionnaireRequest extends ProcessTask<Questionnaire> {

    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
        EditorContext editor = args.get(1);
        List listeners = args.get(7);
        if (listeners != null) {
            for (Object listener : listeners)
                onFinally((Promise.PromiseListener<PromiseResult>) listener);
        }
        if (!PackageRequest.openProtection(editor.getQPackage(), args.getString(3)))
            throw new IllegalAccessException("The given password does not open this package.");
        Questionnaire questionnaire = args.get(2);
        notifySucceed(questionnaire != null ? questionnaire : editor.getQPackage().getQuestionnaire());
    }
}
