/*
 * Static fields holding layout resource ids for activities, pages and list items.
 */
package res;

public abstract class Layouts {
    public static int activity_exercise = R.layout.activity_exercise;
    public static int exercise_page = R.layout.exercise_page;
    /**
     * The camel case fields here read underscored layouts, for instance action_bar_quiz and
     * activity_quiz.
     */
    public static int actionBarQuiz = R.layout.action_bar_quiz;
    public static int activityQuiz = R.layout.activity_quiz;
    public static int exerciseDashboard = R.layout.exercise_dashboard;
    public static int activity_project_viewer = R.layout.activity_project_viewer;
    public static int item_property = R.layout.item_property;
    public static int activity_activation_code = R.layout.activity_activation_code;
    public static int activityBillingProduct = R.layout.activity_billing_product;
}
