import { PolymerElement, html } from '@polymer/polymer/polymer-element.js';

/**
 * <ifactory-pdf-viewer>: the PDF of IFPdfViewer over the page, in the browser's viewer, opened at its named
 * destination; closed by its close control.
 */
class IfactoryPdfViewer extends PolymerElement {
  static get template() {
    return html`
      <style>
        :host { position: fixed; inset: 0; z-index: 1000; display: flex; flex-direction: column; background: white; }
        header { display: flex; align-items: center; justify-content: space-between; padding: 0.5em 1em; }
        iframe { flex: 1; border: none; }
      </style>
      <header>
        <span id="title">[[title]]</span>
        <button id="close" title="[[closeTitle]]" aria-label$="[[closeAriaLabel]]" on-click="_close">&times;</button>
      </header>
      <iframe id="document" title="[[title]]" src="[[_src(dataSrc, namedDest)]]"></iframe>`;
  }

  static get is() {
    return 'ifactory-pdf-viewer';
  }

  static get properties() {
    return {
      dataSrc: String,
      contextPath: String,
      namedDest: String,
      closeTitle: String,
      closeAriaLabel: String,
      title: String
    };
  }

  _src(dataSrc, namedDest) {
    return dataSrc ? dataSrc + (namedDest ? '#nameddest=' + encodeURIComponent(namedDest) : '') : '';
  }

  _close() {
    this.$server.close();
  }
}

customElements.define(IfactoryPdfViewer.is, IfactoryPdfViewer);
