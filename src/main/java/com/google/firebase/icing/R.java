package com.google.firebase.icing;

/**
 * This class serves as the API to all the auto-generated IDs associated with android
 * resources in this project. The resources include anything in the /res directory
 * including layouts, drawables, etc.
 *
 * This class is populated at compile time.
 */
public final class R {
  private R() {
  }

  /**
   * Auto-generated resource ID's. These IDs are generated for anything
   * with an 'id' XML property.
   */
  public static final class id {


    public static final int contact = 2131230833;
    public static final int date = 2131230844;
    public static final int demote_common_words = 2131230847;
    public static final int demote_rfc822_hostnames = 2131230848;
    public static final int email = 2131230875;
    public static final int html = 2131230913;
    public static final int icon_uri = 2131230918;
    public static final int index_entity_types = 2131230922;
    public static final int instant_message = 2131230926;
    public static final int intent_action = 2131230927;
    public static final int intent_activity = 2131230928;
    public static final int intent_data = 2131230929;
    public static final int intent_data_id = 2131230930;
    public static final int intent_extra_data = 2131230931;
    public static final int large_icon_uri = 2131230944;
    public static final int match_global_nicknames = 2131230972;
    public static final int omnibox_title_section = 2131230996;
    public static final int omnibox_url_section = 2131230997;
    public static final int plain = 2131231011;
    public static final int rfc822 = 2131231032;
    public static final int text1 = 2131231112;
    public static final int text2 = 2131231113;
    public static final int thing_proto = 2131231121;
    public static final int url = 2131231156;

    private id() {
    }
  }

  /**
   * Auto-generated resource ID's. These IDs are generated for anything
   * with an 'attr' XML property.
   */
  public static final class attr {

    public static final int allowShortcuts = 2130903078;
    public static final int contentProviderUri = 2130903215;
    public static final int corpusId = 2130903220;
    public static final int corpusVersion = 2130903221;
    public static final int defaultIntentAction = 2130903227;
    public static final int defaultIntentActivity = 2130903228;
    public static final int defaultIntentData = 2130903229;
    public static final int documentMaxAgeSecs = 2130903239;
    public static final int featureType = 2130903281;
    public static final int indexPrefixes = 2130903327;
    public static final int inputEnabled = 2130903329;
    public static final int noIndex = 2130903448;
    public static final int paramName = 2130903458;
    public static final int paramValue = 2130903459;
    public static final int perAccountTemplate = 2130903465;
    public static final int schemaOrgProperty = 2130903482;
    public static final int schemaOrgType = 2130903483;
    public static final int searchEnabled = 2130903488;
    public static final int searchLabel = 2130903491;
    public static final int sectionContent = 2130903493;
    public static final int sectionFormat = 2130903494;
    public static final int sectionId = 2130903495;
    public static final int sectionType = 2130903496;
    public static final int sectionWeight = 2130903497;
    public static final int semanticallySearchable = 2130903501;
    public static final int settingsDescription = 2130903513;
    public static final int sourceClass = 2130903524;
    public static final int subsectionSeparator = 2130903543;
    public static final int toAddressesSection = 2130903628;
    public static final int trimmable = 2130903638;
    public static final int userInputSection = 2130903650;
    public static final int userInputTag = 2130903651;
    public static final int userInputValue = 2130903652;

    private attr() {
    }
  }

  public static final class styleable {
    public static final int[] AppDataSearch = {
    };
    public static final int[] Corpus = {
        R.attr.contentProviderUri, R.attr.corpusId, R.attr.corpusVersion,
        R.attr.documentMaxAgeSecs, R.attr.perAccountTemplate, R.attr.schemaOrgType,
        R.attr.semanticallySearchable, R.attr.trimmable };
    public static final int Corpus_contentProviderUri = 0;
    public static final int Corpus_corpusId = 1;
    public static final int Corpus_corpusVersion = 2;
    public static final int Corpus_documentMaxAgeSecs = 3;
    public static final int Corpus_perAccountTemplate = 4;
    public static final int Corpus_schemaOrgType = 5;
    public static final int Corpus_semanticallySearchable = 6;
    public static final int Corpus_trimmable = 7;
    public static final int[] FeatureParam = {
        R.attr.paramName, R.attr.paramValue };
    public static final int FeatureParam_paramName = 0;
    public static final int FeatureParam_paramValue = 1;
    public static final int[] GlobalSearch = {
        R.attr.defaultIntentAction, R.attr.defaultIntentActivity, R.attr.defaultIntentData,
        R.attr.searchEnabled, R.attr.searchLabel, R.attr.settingsDescription };
    public static final int GlobalSearch_defaultIntentAction = 0;
    public static final int GlobalSearch_defaultIntentActivity = 1;
    public static final int GlobalSearch_defaultIntentData = 2;
    public static final int GlobalSearch_searchEnabled = 3;
    public static final int GlobalSearch_searchLabel = 4;
    public static final int GlobalSearch_settingsDescription = 5;
    public static final int[] GlobalSearchCorpus = {
        R.attr.allowShortcuts };
    public static final int GlobalSearchCorpus_allowShortcuts = 0;
    public static final int[] GlobalSearchSection = {
        R.attr.sectionContent, R.attr.sectionType };
    public static final int GlobalSearchSection_sectionContent = 0;
    public static final int GlobalSearchSection_sectionType = 1;
    public static final int[] IMECorpus = {
        R.attr.inputEnabled, R.attr.sourceClass, R.attr.toAddressesSection,
        R.attr.userInputSection, R.attr.userInputTag, R.attr.userInputValue };
    public static final int IMECorpus_inputEnabled = 0;
    public static final int IMECorpus_sourceClass = 1;
    public static final int IMECorpus_toAddressesSection = 2;
    public static final int IMECorpus_userInputSection = 3;
    public static final int IMECorpus_userInputTag = 4;
    public static final int IMECorpus_userInputValue = 5;
    public static final int[] Section = {
        R.attr.indexPrefixes, R.attr.noIndex, R.attr.schemaOrgProperty,
        R.attr.sectionFormat, R.attr.sectionId, R.attr.sectionWeight,
        R.attr.subsectionSeparator };
    public static final int Section_indexPrefixes = 0;
    public static final int Section_noIndex = 1;
    public static final int Section_schemaOrgProperty = 2;
    public static final int Section_sectionFormat = 3;
    public static final int Section_sectionId = 4;
    public static final int Section_sectionWeight = 5;
    public static final int Section_subsectionSeparator = 6;
    public static final int[] SectionFeature = {
        R.attr.featureType };
    public static final int SectionFeature_featureType = 0;

    private styleable() {  }
  }
}
