/*
 * Shows the numbered FAQ list for one help category. onCreateView inflates the layout and reads
 * the category from the fragment arguments, keeping GENERAL when no argument is given. It then
 * calls initFragment, which looks that category up in the inherited viewModel's FAQ map and
 * appends one question/answer row per entry to the container.
 */
package info.telvavo.opensignalsmobile.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.HelpOptions;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;
import info.telvavo.opensignalsmobile.utils.FAQObject;

import java.util.List;

public class HelpFragmentElementBase extends FragmentBase {

    private final String TAG = getClass().getSimpleName();

    /**
     * The name of the HelpOption to be shown inside the container.
     */
    public static final String HELP_OPTION = "info.telvavo.opensignalsmobile.fragments.help.HelpFragmentElementBase.HELP_OPTION";

    /**
     * The HELP_OPTION to be shown in the Container.
     */
    private HelpOptions helpOptions = HelpOptions.GENERAL;

    /**
     * The LinearLayout that contains all questions of the respective HelpGroup.
     */
    private LinearLayout containerLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_element_base, container, false);

        // The argument is read before initFragment runs, because the lookup there is keyed by
        // helpOptions. A stored null would leave helpOptions null, and the guard in initFragment
        // would then show nothing.
        if (getArguments() != null && getArguments().containsKey(HELP_OPTION)) {
            helpOptions = (HelpOptions) getArguments().getSerializable(HELP_OPTION);
        }

        initFragment(view);

        return view;
    }

    @Override
    protected void initFragment(View view) {
        super.initFragment(view);

        this.containerLinearLayout = view.findViewById(R.id.faq_container_linear_layout);

        // If the category is null, the FAQ map is missing, or the map has no entry for the
        // category, the container is left empty and nothing fails.
        if (this.helpOptions != null && viewModel.getFAQ() != null && viewModel.getFAQ().containsKey(this.helpOptions)) {
            int questionCount = 0;
            // The map value is cast through the raw List type to reach List<FAQObject>, so the
            // loop relies on every element being an FAQObject.
            for (FAQObject faqObject : (List<FAQObject>) (List) viewModel.getFAQ().get(this.helpOptions)) {
                // Each row is inflated without a parent and not attached, then added explicitly
                // below. questionCount is pre-incremented, so numbering starts at 1, and the
                // second entry reads "2. " followed by its question.
                LinearLayout faqElement = (LinearLayout) getLayoutInflater().inflate(R.layout.fragment_help_element_base_faq_element, null, false);
                ((TextView) faqElement.findViewById(R.id.question_text_view)).setText(String.format("%d. %s", ++questionCount, faqObject.getQuestion()));
                ((TextView) faqElement.findViewById(R.id.answer_text_view)).setText(faqObject.getAnswer());
                // Rows are appended in list order, so the on-screen order matches the order in the
                // view model.
                this.containerLinearLayout.addView(faqElement);
            }
        }
    }

}
