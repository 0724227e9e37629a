import { PolymerElement, html } from '@polymer/polymer/polymer-element.js';

/**
 * <ifactory-a>: the link of IFHyperlinkAnchor. The server can click it (onServerClick); a link to a
 * resource registered for one click is released afterwards ($server.clean).
 */
class IfactoryHyperlinkAnchor extends PolymerElement {
  static get template() {
    return html`<a id="anchor" href="[[href]]" target$="[[target]]" download$="[[_download(download)]]">[[text]]</a>`;
  }

  static get is() {
    return 'ifactory-a';
  }

  static get properties() {
    return {
      href: String,
      target: String,
      text: String,
      download: Boolean
    };
  }

  _download(download) {
    return download ? '' : undefined;
  }

  onServerClick() {
    this.$.anchor.click();
    // leave the browser time to request the resource before it is released
    setTimeout(() => this.$server.clean(), 10000);
  }
}

customElements.define(IfactoryHyperlinkAnchor.is, IfactoryHyperlinkAnchor);
